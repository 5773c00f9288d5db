/*
 * Stand-in for the Android device: starts the app under Robolectric, the way a user would, with
 * the register and light gateway stand-in running beside it. The six permissions are granted (the
 * user's Allow taps), the emulated Wi-Fi is put on loopback, SplashActivity is launched and
 * followed to the screen it ends on, whose name is printed and whose picture is written to
 * target/start-screen.png. Run through the README's start command.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solrero.orphek.GatewayStandIn;
import com.solrero.orphek.SplashActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        GatewayStandIn.start();
        try {
            GatewayStandIn.prepareApp();
            System.out.println("gateway stand-in id: " + GatewayStandIn.gatewayId);
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null
                    && next.getComponent() != null; ) {
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            System.out.println("ended on: " + activity.getClass().getName());

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/start-screen.png");
        } finally {
            GatewayStandIn.stop();
        }
    }
}
