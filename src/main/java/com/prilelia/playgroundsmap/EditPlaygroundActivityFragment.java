/*
 * Lets the user edit the display name and description of a playground passed in the host
 * activity's intent under "playgroundInfo". onStart fills two text fields from that object. Save
 * copies the text back into the same object, sends it to the server on background threads and
 * returns it to the caller as the activity result. Cancel pops the fragment back stack or, if
 * there is nothing to pop, finishes with RESULT_CANCELED. The shared uiHandler lets those worker
 * threads get back to the main thread for toasts and for finishing the activity.
 */
package com.prilelia.playgroundsmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.photo.PlaygroundInfo;
import app.photo.UserIdentity;

import app.http.HttpHelper;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class EditPlaygroundActivityFragment extends Fragment {

    /**
     * Bound to the main looper, so anything posted here may touch views and the activity even when
     * posted from a worker thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_playground, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The extra must be present: a null here fails at the first field access below.
        final PlaygroundInfo p = getActivity().getIntent().getParcelableExtra("playgroundInfo");

        final EditText locationNameEdit = getView().findViewById(R.id.locationNameEdit);
        // defaultIfBlank falls back to the raw name when displayName is null, empty or only
        // whitespace; for example, displayName "  " and name "Park" shows "Park".
        locationNameEdit.setText(StringUtils.defaultIfBlank(p.displayName, p.name));

        final EditText locationDescriptionEdit = getView().findViewById(R.id.locationDescriptionEdit);
        locationDescriptionEdit.setText(p.description);

        locationNameEdit.requestFocus();

        ((Button) getView().findViewById(R.id.buttonSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mutating p here matters because the same instance is later put into the result
                // intent, so the caller receives the edited values.
                p.displayName = locationNameEdit.getText().toString();
                p.description = locationDescriptionEdit.getText().toString();

                // Network work must not run on the main thread, so saving starts its own thread.
                new Thread(() -> savePlayground(p)).start();
            }

            private void savePlayground(PlaygroundInfo p) {
                try {
                    uploadPlayground(p.displayName, p.description, p.playgroundId, UserIdentity.getOrCreateUserId(getContext()));
                    // setResult and finish touch the activity, so they are posted back to the main
                    // thread rather than called from this worker.
                    uiHandler.post(() -> {
                        Intent intent = new Intent();
                        intent.putExtra("playgroundInfo", p);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // This runs on a worker thread, so the toast is posted to the main looper; the
                    // view's context stays set even if the user has left the screen meanwhile.
                    uiHandler.post(() -> Toast.makeText(locationNameEdit.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show());
                }
            }
        });
        getView().findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // popBackStackImmediate returns false when the back stack is empty; only then is
                // the whole activity closed as cancelled.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Builds a JSON body from the four values and posts it from another new thread; the method
     * returns as soon as that thread is started.
     */
    private void uploadPlayground(final String displayName, final String description, final String playgroundId, final String userId) {
        // Taken up front on the calling thread; the application context is not tied to this
        // activity's lifetime and is used both for marking the playground and for the error toast.
        final Context context = getActivity().getApplicationContext();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("userId", userId);
                    jo.put("playgroundId", playgroundId);
                    jo.put("displayName", displayName);
                    jo.put("description", description);

                    HttpHelper.post("https://server.example/PlaygroundsServer/rest/playgrounds/playground", jo.toString());

                    // Runs only if the post call returns without throwing, so a playground is
                    // marked as visited only after the request went through.
                    UserIdentity.markVisited(context, playgroundId);
                } catch (final Exception e) {
                    e.printStackTrace();

                    // The exception comes from this worker thread, so the toast is handed to the
                    // main looper.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        t.start();
    }

}
