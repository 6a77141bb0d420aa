package my.gov.zalnelor.myALUMNI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import my.gov.zalnelor.myALUMNI.chat.ChatFragment;
import my.gov.zalnelor.myALUMNI.notification.NotificationFragment;
import my.gov.zalnelor.myALUMNI.post.PostFragment;
import my.gov.zalnelor.myALUMNI.profile.ProfileFragment;

/**
 * The signed-in user's main screen: a row of four tabs (announcements, notifications, chat,
 * profile) that swaps the fragment shown above it. The fragments push the unread counts here and
 * they show on the chat and notification tabs.
 */
public class MainActivity extends AppCompatActivity {

    private static MainActivity instance;

    private String serverUrl = "";
    private String apiKey = "";

    TextView tabPost, tabNotification, tabChat, tabProfile;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        serverUrl = intent.getStringExtra("server_url");
        apiKey = intent.getStringExtra("api_key");

        tabPost = findViewById(R.id.tabPost);
        tabNotification = findViewById(R.id.tabNotification);
        tabChat = findViewById(R.id.tabChat);
        tabProfile = findViewById(R.id.tabProfile);

        View.OnClickListener tabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == tabPost) {
                    showFragment(PostFragment.newInstance(serverUrl, apiKey));
                } else if (v == tabNotification) {
                    showFragment(NotificationFragment.newInstance(serverUrl, apiKey));
                } else if (v == tabChat) {
                    showFragment(ChatFragment.newInstance(serverUrl, apiKey));
                } else {
                    showFragment(ProfileFragment.newInstance(serverUrl, apiKey));
                }
            }
        };
        tabPost.setOnClickListener(tabListener);
        tabNotification.setOnClickListener(tabListener);
        tabChat.setOnClickListener(tabListener);
        tabProfile.setOnClickListener(tabListener);

        if (savedInstanceState == null) {
            showFragment(PostFragment.newInstance(serverUrl, apiKey));
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void updateCounter(int unreadMessage, int unreadNotification) {
        updateMessageCounter(unreadMessage);
        tabNotification.setText(withCount(R.string.notification, unreadNotification));
    }

    public void updateMessageCounter(int count) {
        tabChat.setText(withCount(R.string.chat, count));
    }

    private String withCount(int label, int count) {
        return count > 0 ? getString(label) + " (" + count + ")" : getString(label);
    }
}
