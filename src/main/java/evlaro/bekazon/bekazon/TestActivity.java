package evlaro.bekazon.bekazon;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * What the download and update notifications open: their status and content text.
 */
public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extra = getIntent().getExtras();
        TextView text = new TextView(this);
        text.setText(extra.getString("statusText") + "\n" + extra.getString("contentText"));
        setContentView(text);
    }
}
