package com.app.horrormusic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The run command (README), not a test: Robolectric hosts the app. It starts the stub music
 * server, launches AudioplayerActivity with ServiceHost playing Android's part for services, waits
 * until the playlist shows, prints the tiles and the column count, and saves the screen as
 * target/screen.png. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
public class AudioplayerRun {

    @Test
    public void run() throws Exception {
        MusicServer.ensureRunning();
        ServiceHost host = new ServiceHost();
        host.bindable(AudioCacheService.class);
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.grid);
        long deadline = System.currentTimeMillis() + 30000;
        do {
            host.runUntilIdle();
        } while (grid.getChildCount() == 0 && System.currentTimeMillis() < deadline);

        System.out.println("Playlist: " + PlaylistManager.getCurrentPlaylist().title);
        System.out.println("Columns: " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("Tile: " + ((TextView) grid.getChildAt(i)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
        host.stopAll();
    }
}
