package cn.velvevo.calendar;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * The host's dup(2): a second descriptor on the same open file, as the device's kernel gives it,
 * where Robolectric's own dup copies the bytes the file holds at that moment. (Linux: reopened
 * through /proc/self/fd.)
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDupParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor original) throws IOException {
        try {
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            return new ParcelFileDescriptor(new RandomAccessFile("/proc/self/fd/" + fd.getInt(original), "r").getFD());
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
