package it.smart21.android.gootta;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.gootta.activities.GoottaSplashScreenActivity;

/**
 * The program's start, as the README's start command runs it: the stand-in server, then what Android
 * does (MyApp created, the launcher activity launched); the splash goes on to MainActivity, whose tabs
 * are printed and whose screen is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Native graphics set up their Java buffer classes on this thread, before other threads draw.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup();
		Intent next = AppTestSupport.nextStartedActivity();
		if (next == null) {
			throw new IllegalStateException("the splash did not move on");
		}
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				ListView home = (ListView) main.findViewById(android.R.id.list);
				return home != null && home.getAdapter() != null && home.getAdapter().getCount() > 0;
			}
		});
		TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
		System.out.println("MainActivity shows " + tabs.getTabCount() + " tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			System.out.println("  " + tabs.getTabAt(i).getTag());
		}
		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved as " + png.getAbsolutePath());
	}
}
