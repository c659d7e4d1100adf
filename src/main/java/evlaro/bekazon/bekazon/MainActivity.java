package evlaro.bekazon.bekazon;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: the saved artists, reloaded whenever the screen comes back to the front.
 */
public class MainActivity extends AppCompatActivity {
    SavedArtistFragment savedArtistFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedArtistFragment = new SavedArtistFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, savedArtistFragment)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        savedArtistFragment.reloadContent();
    }
}
