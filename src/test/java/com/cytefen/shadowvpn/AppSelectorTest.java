/*
 * Drives the app selector against a fresh settings store and three installed packages, then checks
 * that the choices reach Setting and that the bound service turns them into builder entries.
 * Device.bind() runs first, so the settings store and the recorded builder calls start empty. The
 * packages are installed before the activity is set up, so its list can see them. The checks run
 * in order: the initial listing, toggling rows, the bypass switch, then startVPN, with
 * Device.config recording what the builder got.
 */
package com.cytefen.shadowvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ShadowBuilder.class)
public class AppSelectorTest {
    /**
     * Registers the package with Robolectric's package manager; the label goes in
     * nonLocalizedLabel, so it is shown as given, with no resource lookup.
     */
    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Passing no view to reuse makes the adapter build the row afresh, so the switch shows the
     * adapter's current data; the switch carries both the label and the checked state.
     */
    private static Switch row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.app_item_switch);
    }

    @Test
    public void listsSelectedFirstAndStoresChoicesThatTheServiceApplies() throws Exception {
        IShadowVPN service = Device.bind();
        install("org.example.zed", "zed");
        install("org.example.alpha", "Alpha");
        install("org.example.mid", "mid");
        // Only zed starts selected, so it is expected first even though its label sorts last.
        Setting.write(Setting.KEY_APP_LIST, Collections.singleton("org.example.zed"));
        Setting.write(Setting.KEY_PER_APP_ROUTE, true);

        AppSelector activity = Robolectric.setupActivity(AppSelector.class);
        ListView list = activity.findViewById(R.id.app_selector_list);
        // await runs the main looper until the adapter is set, so the loaded list is in place
        // before any row is read.
        Device.await(() -> list.getAdapter() != null);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(row(list, i).getText().toString());
        }
        // Unselected rows follow in case-insensitive label order: compared by char code,
        // 'ShadowVPN' (S=83) would come before 'mid' (m=109). The last row is the app under test,
        // which is installed too.
        assertEquals(Arrays.asList("zed", "Alpha", "mid", "ShadowVPN"), labels);
        assertTrue(row(list, 0).isChecked());

        // Unchecks zed and checks Alpha, which leaves Alpha as the only stored choice.
        row(list, 0).performClick();
        row(list, 1).performClick();
        // A row built again, as when it scrolls back into view, shows the choice just made.
        assertTrue(row(list, 1).isChecked());
        assertEquals(Collections.singleton("org.example.alpha"), Setting.read(Setting.KEY_APP_LIST, Collections.<String>emptySet()));
        activity.findViewById(R.id.app_bypass_switch).performClick();
        assertTrue(Setting.read(Setting.KEY_BYPASS_MODE, false));

        // In bypass mode the listed apps are kept out of the interface.
        service.startVPN();
        Device.await(() -> Device.config.contains("disallowed org.example.alpha"));
        // 'disallowed' also contains 'allowed', so a count of one shows that this single entry is
        // the only allowed or disallowed entry the builder got.
        assertEquals(1, Device.config.stream().filter(entry -> entry.contains("allowed")).count());
    }
}
