/*
 * Base for dialogs that report a result. Listeners come from addCommunicator or are picked up in
 * onAttach, and subclasses call triggerAllInterfaces to send a value to each one in the order they
 * were added.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import uk.co.gardaza.btlescan.Interfaces.GenericCommunicator;

public abstract class DialogFragmentBase extends DialogFragment implements View.OnClickListener {

    final protected List<GenericCommunicator> genericCommunicators = new ArrayList<>();

    public void addCommunicator(GenericCommunicator genericCommunicator) {
        this.genericCommunicators.add(genericCommunicator);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Register the parent fragment or activity if it implements the callback interface
        try {
            // Only one host is registered: the parent fragment when it implements
            // GenericCommunicator, otherwise the activity if it does.
            if (getParentFragment() != null && getParentFragment() instanceof GenericCommunicator) {
                genericCommunicators.add((GenericCommunicator) getParentFragment());
            } else if (activity instanceof GenericCommunicator) {
                genericCommunicators.add((GenericCommunicator) activity);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The generic parameter lets subclasses send any type, and each listener receives the same
     * object through onCommunicate.
     */
    protected <T> void triggerAllInterfaces(T message) {
        for (GenericCommunicator gc : genericCommunicators) {
            if (gc == null) {
                genericCommunicators.remove(gc);
            } else {
                gc.onCommunicate(message);
            }
        }
    }
}
