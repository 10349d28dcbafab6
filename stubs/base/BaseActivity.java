// Stand-in for AndroidX AppCompatActivity: the app's activity base, a ComponentActivity.
package base;

import androidx.activity.r_2;

public class BaseActivity extends r_2 {
}
