// Stand-in for AndroidX AppCompatActivity: the app's activity base, a ComponentActivity.
package base;

import androidx.activity.ComponentActivity;

public class BaseActivity extends ComponentActivity {
}
