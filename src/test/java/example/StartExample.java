/*
 * Runs Main from a launcher intent with a local PaymentServer and answers Main's permission
 * requests. It then builds Home from the intent Main started and prints its title bar, path,
 * volume names and item count.
 */
package example;

import static com.cyrimex.shibbeeplayer.app.TestDevice.*;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrimex.shibbeeplayer.app.R;
import com.cyrimex.shibbeeplayer.app.activities.Home;
import com.cyrimex.shibbeeplayer.app.activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import payments.PaymentServer;

/**
 * Starts the app on Robolectric as a launcher and a user would, and prints what Home shows. Run
 * it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        PaymentServer paymentServer = new PaymentServer();
        // Set before setUp and before Main is built, so the app is given this server's address;
        // the port is picked anew on each run.
        System.setProperty("shibbeeplayer.paymentUrl", paymentServer.url());
        setUp(false);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app(), Main.class.getName());
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        // The user taps Request, then allows each system request.
        click(R.id.permission_request_layout_center_bottom_request_button);
        answerPermissions(main, true);
        answerPermissions(main, true);
        // Four seconds of clock let Main go on to start Home; nextStarted hands over that intent
        // for building Home.
        idle(4000);
        Home home = Robolectric.buildActivity(Home.class, nextStarted(main)).setup().get();
        idle(0);
        System.out.println("Screen: " + home.getSupportActionBar().getTitle());
        System.out.println("Nav path: " + ((TextView) home.findViewById(R.id.home_nav_path)).getText());
        ListView list = home.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each index, so names are
            // read without laying the list out.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.home_list_name);
            System.out.println("Volume: " + name.getText());
        }
        System.out.println("Items: " + ((TextView) home.findViewById(R.id.home_items_count)).getText());
        paymentServer.stop();
    }
}
