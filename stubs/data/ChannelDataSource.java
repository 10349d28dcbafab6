// Stand-in for apksig's DataSource over a FileChannel (DataSources.asDataSource(FileChannel)).
package data;

import com.android.apksig.util.DataSource;
import com.android.apksig.util.DataSources;

import java.nio.channels.FileChannel;

public final class ChannelDataSource {
    public final DataSource source;

    public ChannelDataSource(FileChannel channel) {
        this.source = DataSources.asDataSource(channel);
    }
}
