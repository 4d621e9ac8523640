/*
 * Stand-in for Google Play services behind FirebaseMessaging's topic calls, which get no answer
 * here: a Robolectric shadow (named in robolectric.properties) that records each subscribe and
 * unsubscribe and lets it succeed.
 */
package standin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {

    /** "+topic" for each subscribe, "-topic" for each unsubscribe, in order. */
    public static final List<String> topicCalls = new ArrayList<>();

    @Implementation
    protected Task<Void> subscribeToTopic(String topic) {
        topicCalls.add("+" + topic);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> unsubscribeFromTopic(String topic) {
        topicCalls.add("-" + topic);
        return Tasks.forResult(null);
    }
}
