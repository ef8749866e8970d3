/*
 * Helpers that drive the library screens like a user, shared by the reader and open-item tests.
 * launchAndOpen starts the app and opens a product's detail. download adds the product from the
 * detail, then leaves and re-enters it so the detail shows the downloaded item. Every tap lets the
 * phone run until idle before the next step.
 */
package za.co.lannelor.ui;

import android.support.v7.widget.RecyclerView;

import za.co.lannelor.R;
import za.co.lannelor.stubs.device.Phone;

/** What a user does in the library: open a product's detail, add it, open it with "view". */
final class Library {

    private Library() {
    }

    /** Launches the app and taps the product's card in the library. */
    static Phone launchAndOpen(String title) {
        Phone phone = new Phone();
        phone.launch();
        phone.runUntilIdle();
        openDetail(phone, title);
        return phone;
    }

    /** Taps the product's card on the library screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void openDetail(Phone phone, String title) {
        RecyclerView list = phone.current().findViewById(R.id.list_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a new holder bound through the adapter rather than one read from
            // the list's children, so every card is checked whether it is on screen or not.
            // Clicking the holder's view fires the card's click handler.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (Phone.texts(holder.itemView).contains(title)) {
                holder.itemView.performClick();
                phone.runUntilIdle();
                return;
            }
        }
        // Reached only when no bound card shows the title, so a missing product fails the test.
        throw new AssertionError("no card " + title);
    }

    /** On the detail: adds the product (the phone downloads and processes it), then back and in again. */
    static void download(Phone phone, String title) {
        tapAction(phone);
        phone.pressBack();
        openDetail(phone, title);
    }

    /** Taps the detail's action button ("add", or "view" for a downloaded item). */
    static void tapAction(Phone phone) {
        tap(phone, R.id.action_button);
    }

    /** Taps a view of the current screen and lets the phone run (clicks are debounced until then). */
    static void tap(Phone phone, int id) {
        phone.current().findViewById(id).performClick();
        phone.runUntilIdle();
    }
}
