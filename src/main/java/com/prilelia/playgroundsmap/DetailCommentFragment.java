/*
 * Runs the rating-and-comment form for one playground. The rating and text are prefilled from the
 * host activity's intent extras. Save sends them as JSON over HTTP PUT on a background thread,
 * then records the playground as visited. On success it hands the rating and text back to the
 * caller and finishes the activity; on failure it shows a toast.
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
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import app.http.HttpHelper;
import app.photo.PlaygroundInfo;
import app.photo.UserIdentity;

public class DetailCommentFragment extends Fragment {
    /**
     * Bound to the main looper so that the upload thread can run its UI updates on the main
     * thread.
     */
    private Handler mainHandler;

    public DetailCommentFragment() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        setHasOptionsMenu(true);
    }

    private void submitComment() {
        // Captured before the thread starts, because the upload may end after the user has left
        // the screen.
        final Context context = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The thread reads the activity and views directly, so they must still exist
                    // when it runs. Any exception here, including a null activity or view, ends in
                    // the catch block and becomes a toast.
                    final PlaygroundInfo playgroundInfo = getActivity().getIntent().getParcelableExtra("playgroundInfo");
                    final float rating = ((RatingBar) getView().findViewById(R.id.ratingBar)).getRating();
                    final String string = ((EditText) getView().findViewById(R.id.usercomment)).getText().toString();
                    JSONObject jsonObject = new JSONObject();
                    // The payload combines the local user id, the playground's id and coordinates,
                    // and the form's rating and text.
                    jsonObject.put("userId", UserIdentity.getOrCreateUserId(context));
                    jsonObject.put("playgroundId", playgroundInfo.playgroundId);
                    jsonObject.put("playgroundLat", playgroundInfo.latitude);
                    jsonObject.put("playgroundLon", playgroundInfo.longitude);
                    jsonObject.put("rating", rating);
                    jsonObject.put("description", string);
                    HttpHelper.put("https://server.example/PlaygroundsServer/rest/playgrounds/ratings", jsonObject.toString());
                    // The visit is recorded only after the PUT returns without throwing; a failed
                    // upload leaves it unrecorded.
                    UserIdentity.markVisited(context, playgroundInfo.playgroundId);
                    DetailCommentFragment.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            // The fragment may have been detached while the upload ran, and then
                            // there is no activity to report to.
                            if (activity != null) {
                                Intent intent = new Intent();
                                intent.putExtra("rating", rating);
                                intent.putExtra("description", string);
                                // The caller gets back the submitted rating and text.
                                activity.setResult(Activity.RESULT_OK, intent);
                                activity.finish();
                            }
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    DetailCommentFragment.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The toast shows the exception's localized message, which may be null
                            // for some exceptions.
                            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A missing "rating" extra gives 0; a missing "description" gives null.
        float rating = getActivity().getIntent().getFloatExtra("rating", 0.0f);
        String description = getActivity().getIntent().getStringExtra("description");
        ((RatingBar) getView().findViewById(R.id.ratingBar)).setRating(rating);
        ((EditText) getView().findViewById(R.id.usercomment)).setText(description);
        // Listeners are set in onStart, so each restart replaces them rather than adding more.
        getView().findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DetailCommentFragment.this.submitComment();
            }
        });
        getView().findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // popBackStackImmediate returns false when there is nothing to pop. In that case
                // the activity finishes without setting a result, so the caller receives
                // RESULT_CANCELED.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_detail_comment, viewGroup, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
