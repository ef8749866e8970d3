/*
 * Checks the launch path from end to end. The test reads the expected product titles from the
 * catalogue file that StandInApi serves, launches the app on a Phone and waits until queued work
 * has finished. It then binds every row of the library's adapter and checks that each title
 * appears. Each test starts its own StandInApi and stops it afterwards, so the API is always
 * running while the test does.
 */
package za.co.lannelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.stubs.api.StandInApi;
import za.co.lannelor.stubs.device.Phone;
import za.co.lannelor.ui.BrowseActivity;

/**
 * The start: from the launcher, with the stand-in API running, the app reaches the
 * library and the library lists the catalogue's products.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private StandInApi api;

    @Before
    public void startApi() {
        api = StandInApi.start();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void launcherReachesLibraryHoldingTheCatalogue() throws Exception {
        List<String> titles = new ArrayList<>();
        // The expected titles come from the same catalogue file as the API's data, so a product
        // added there changes what the test expects without any edit here. Each entity's
        // displayname is one title.
        try (FileReader catalogue = new FileReader("stubs/api/data/catalogue.json")) {
            for (JsonElement e : JsonParser.parseReader(catalogue).getAsJsonObject().getAsJsonArray("entities")) {
                titles.add(e.getAsJsonObject().get("displayname").getAsString());
            }
        }

        Phone phone = new Phone();
        phone.launch();
        phone.runUntilIdle();

        Activity screen = phone.current();
        assertTrue("on " + screen, screen instanceof BrowseActivity);
        RecyclerView list = screen.findViewById(R.id.list_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        // The count must match exactly, so an extra row fails the test as surely as a missing one.
        assertEquals(titles.size(), adapter.getItemCount());
        List<String> shown = new ArrayList<>();
        // Rows are created and bound directly through the adapter, not read from the
        // RecyclerView's children, so every position is checked, including any that a laid-out
        // list would not have attached.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            shown.addAll(Phone.texts(holder.itemView));
        }
        assertTrue(shown + " lacks one of " + titles, shown.containsAll(titles));
    }
}
