/*
 * Shows the user's inbox messages one per page and records reads and deletes locally and, for
 * messages that are not anonymous, on the server through Api. onCreate attaches the adapter, then
 * populateMessages loads every message from DatabaseUtil, opens the page whose id matches the "id"
 * extra and marks it read. Each page is a MessageFragment built from a parcelled InboxMessage. If
 * the stored message has no plain text, the fragment fetches the body in the background before
 * showing it. The activity returns RESULT_OK with the read page indices and, after a delete, the
 * deleted index.
 */
package com.melnofen.community.rocktwp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.PLCallback;
import net.parentlink.common.PLLog;
import net.parentlink.common.model.ActiveNotification;
import net.parentlink.common.model.AlertTrigger;
import net.parentlink.common.model.InboxMessage;
import net.parentlink.common.util.VolleyFuture;
import net.parentlink.common.util.VolleyListener;
import net.parentlink.widget.PLViewPager;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageViewPager extends PLActivity implements ViewPager.OnPageChangeListener {
	@Override protected String getAnalyticsViewTitle() { return "Notifications - Message Detail"; }

	private PLViewPager mPager;
	/**
	 * Replaced as a whole in populateMessages, and the adapter reads this field on each call, so
	 * the adapter must be told when the list changes.
	 */
	private List<InboxMessage> messages = new ArrayList<>();
	/**
	 * Positions of messages that were unread when first selected in this session; these go back to
	 * the caller as the "readIndices" extra.
	 */
	private ArrayList<Integer> readRowIndices = new ArrayList<>();
	/**
	 * Set as the activity result in populateMessages, and later given "deletedIndex" by the delete
	 * dialog.
	 */
	private Intent resultIntent = new Intent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.article_pager);

		mPager = findViewById(R.id.article_pager);
		mPager.setAdapter(new MessagePagerAdapter());
		// With paging turned off, the previous and next menu buttons change the page.
		mPager.setPagingEnabled(false);
		mPager.addOnPageChangeListener(this);
		populateMessages();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		action_menu = menu;

		menu.add(Menu.NONE, R.id.ab_trash, Menu.NONE, R.string.delete).setIcon(R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Previous and next appear only when there is more than one message to move between.
		if(messages.size() > 1) {
			menu.add(Menu.NONE, R.id.ab_previous, Menu.NONE, R.string.previous).setIcon(R.drawable.ic_menu_previous).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, R.id.ab_next, Menu.NONE, R.string.next).setIcon(R.drawable.ic_menu_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.ab_next:
				// Wraps around at the end: with 3 messages, next from index 2 gives (2 + 1) % 3 =
				// 0.
				mPager.setCurrentItem((mPager.getCurrentItem() + 1) % messages.size());
				return true;

			case R.id.ab_previous:
				// Wraps around at the start: previous from index 0 goes to messages.size() - 1, so
				// with 3 messages it goes to 2.
				mPager.setCurrentItem((mPager.getCurrentItem() - 1) >= 0 ? (mPager.getCurrentItem() - 1) : (messages.size() - 1));
				return true;

			case R.id.ab_trash:
				PLUtil.getAlertDialogBuilder(this).setTitle(R.string.are_you_sure)
						.setMessage(R.string.delete_notification_confirmation_message)
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The message to delete is the one on screen when the user
								// confirms, not when the menu was opened.
								int index = mPager.getCurrentItem();
								InboxMessage msg = messages.get(index);

								int messageID = msg.getId();
								boolean anonymous = msg.getAnonymous();

								// The local row is deleted for every message, but the server is
								// told only when the message is not anonymous, as for reading.
								DatabaseUtil.deleteInboxMessages(messageID);
								if (!anonymous) {
									Api.InboxMessageDelete(messageID, VolleyListener.stringNoop);
								}

								// The caller receives the deleted position in the same result
								// intent that already holds the read indices, so it can update its
								// own list.
								resultIntent.putExtra("deletedIndex", index);

								finish();
							}
						})
						.setNegativeButton(R.string.cancel, null).create().show();

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds a new MessageFragment for each position from the current messages list, so getCount
	 * and getItem follow whatever list populateMessages last set.
	 */
	private class MessagePagerAdapter extends FragmentStatePagerAdapter {
		public MessagePagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Fragment getItem(int position) {
			InboxMessage msg = messages.get(position);
			return MessageFragment.newInstance(msg);
		}
	}

	public void onPageScrollStateChanged(int state) {}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	/**
	 * Also called directly from populateMessages, so the first page shown gets its title and read
	 * marking without waiting for a page change.
	 */
	public void onPageSelected(int index) {
		// The title counts from one, e.g. index 0 of 5 messages shows as position 1 of 5.
		this.setTitle(this.getString(R.string.current_of_count, index + 1, messages.size()));

		InboxMessage msg = messages.get(index);

		// Only the first view of an unread message records its index, so an index appears in
		// readRowIndices at most once per session.
		if (!msg.getRead()) {
			this.readRowIndices.add(index);

			msg.setRead(true);
			DatabaseUtil.update(msg);

			// The server is asked to mark as read only for messages that are not anonymous, as it
			// is told of a delete.
			if (!msg.getAnonymous()) {
				Api.InboxMessageMarkAsRead(msg.getId(), VolleyListener.stringNoop);
			}
		}

		// Once any message is viewed, every active new-message notification is removed, not only
		// the one for this message.
		ActiveNotification.deleteNotificationsWithType(AlertTrigger.AlertType.NewMessage);
	}

	private void populateMessages() {
		int currentIndex = 0;
		// With no "id" extra the lookup uses 0, and if no message has a matching id the pager
		// opens at index 0.
		int messageId = this.getIntent().getIntExtra("id", 0);

		this.messages = DatabaseUtil.getInboxMessages();

		for(int i = 0; i < this.messages.size(); i++) {
			InboxMessage msg = this.messages.get(i);
			if (msg.getId() == messageId) {
				currentIndex = i;
				break;
			}
		}

		// The page is chosen before notifyDataSetChanged, so onPageSelected is called by hand to
		// title and mark the opening page.
		mPager.setCurrentItem(currentIndex);
		this.onPageSelected(currentIndex);

		this.resultIntent.putIntegerArrayListExtra("readIndices", readRowIndices);
		this.setResult(Activity.RESULT_OK, resultIntent);

		// Needed because messages was replaced after the adapter was attached.
		mPager.getAdapter().notifyDataSetChanged();
	}


	/**
	 * One page of the pager. It either draws a fully loaded message right away or shows a loading
	 * state while LoadDetailTask fetches the body. Attachment links in the body open in another
	 * app through MessageWebViewClient.
	 */
	public static class MessageFragment extends Fragment {
		private InboxMessage message;

		private View messageView;
		private WebView mWebView;
		private ViewSwitcher mSwitcher;
		private TextView mSubjectTextView;
		private TextView mDateTextView;
		private TextView mSenderTextView;
		private TextView mRegardingTextView;
		private TextView mAudioLabel;
		private View mAudioRow;
		private View mAudioRowDivider;
		private View mRegardingRow;
		private View mRegardingRowDivider;
		private PLUtil.DownloadAndPlayAudioTask mDownloadAndPlayAudioTask;

		// newInstance constructor for creating fragment with arguments
		static MessageFragment newInstance(InboxMessage msg) {
			MessageFragment f = new MessageFragment();
			Bundle args = new Bundle();
			args.putParcelable("message", msg);
			f.setArguments(args);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if(getArguments() != null) {
				message = getArguments().getParcelable("message");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			this.messageView = inflater.inflate(R.layout.message_display, container, false);

			this.mWebView = this.messageView.findViewById(R.id.browser);
			this.mSwitcher = this.messageView.findViewById(R.id.switcher);
			this.mSubjectTextView = this.messageView.findViewById(R.id.message_subject);
			this.mDateTextView = this.messageView.findViewById(R.id.message_date);
			this.mSenderTextView = this.messageView.findViewById(R.id.message_sender);
			this.mRegardingTextView = this.messageView.findViewById(R.id.message_regarding);
			this.mAudioRow = this.messageView.findViewById(R.id.message_audio_row);
			this.mAudioLabel = this.messageView.findViewById(R.id.message_audio_label);
			this.mAudioRowDivider = this.messageView.findViewById(R.id.message_audio_row_divider);
			this.mRegardingRow = this.messageView.findViewById(R.id.message_regarding_row);
			this.mRegardingRowDivider = this.messageView.findViewById(R.id.message_regarding_row_divider);

			this.mWebView.getSettings().setBuiltInZoomControls(true);

			// Plain text marks a message whose body is already loaded. Without it, switcher child
			// 0 stays visible until LoadDetailTask finishes and loadMessage moves to child 1.
			if (!PLUtil.validateString(message.getPlainText())) {
				this.mSwitcher.setDisplayedChild(0);
				this.loadDetailTask = new LoadDetailTask();
				PLUtil.executePooledAsyncTask(this.loadDetailTask);
			} else {
				this.loadMessage();
			}

			return this.messageView;
		}

		@Override public void onDestroy() {
			super.onDestroy();
			
			if(mDownloadAndPlayAudioTask != null) {
				// Audio is stopped both when the fragment pauses and when it is destroyed, so
				// playback does not outlive the page.
				mDownloadAndPlayAudioTask.cancel(true);
				mDownloadAndPlayAudioTask.kill();
			}
		}

		@Override public void onDetach() {
			if (this.loadDetailTask != null) {
				// cancel(false) does not interrupt the running request; it only stops
				// onPostExecute, which uses getActivity(), from running after the fragment is
				// detached.
				this.loadDetailTask.cancel(false);
			}

			super.onDetach();
		}

		@Override public void onPause() {
			super.onPause();

			if (this.mWebView != null) {
				this.mWebView.onPause();
			}
			
			if(mDownloadAndPlayAudioTask != null) {
				mDownloadAndPlayAudioTask.cancel(true);
				mDownloadAndPlayAudioTask.kill();
			}
		}

		private class MessageWebViewClient extends net.parentlink.common.PLUtil.LaunchUrlWebViewClient {

			public MessageWebViewClient(@NonNull Activity activity) {
				super(activity);
			}

			public MessageWebViewClient(@NonNull Activity activity, @Nullable String subject) {
				super(activity, subject);
			}

			/**
			 * Opens the original URL, with the attachment's contentType as MIME type, in any app
			 * that can view it. It returns false when no app can handle the intent, so the caller
			 * can keep looking or fall back.
			 */
			private boolean launchAttachment(@NonNull JSONObject attachment, @NonNull String undecodedUrl) {
				final String attachmentType = attachment.optString("contentType");
				final Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.setDataAndType(Uri.parse(undecodedUrl), attachmentType);

				PLLog.debug(String.format("Launching attachment %s: %s", attachment.optString("id"), intent));

				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					return false;
				}

				return true;
			}

			/**
			 * Decides whether a tapped link is one of the message's attachments. Without a valid
			 * attachments array, the parent client handles every URL. Otherwise an attachment
			 * matches if its id equals the link's attachmentID query parameter or its URL equals
			 * the link's URL once the scheme is removed. The first match that launches ends the
			 * search. If none launches, the parent client handles the link.
			 */
			@Override public boolean shouldOverrideUrlLoading(WebView view, String originalUrl) {
				boolean result = true;

				final JSONArray attachments = message.getAttachments();

				if (!PLUtil.validateJsonArray(attachments)) {
					// Just carry on as usual.
					result = super.shouldOverrideUrlLoading(view, originalUrl);
				} else {
					final String attachmentId = Uri.parse(originalUrl).getQueryParameter("attachmentID");
					// Remove the URL protocol from the URL.
					final String url = originalUrl.replaceFirst("^(.*?:)", "");

					PLLog.debug(String.format("Clicked attachment: %s (%s)", attachmentId, url));

					// Attempt to find the attachment first.
					for (int i = 0; i < attachments.length(); i++) {
						final JSONObject attachment = attachments.optJSONObject(i);
						if (attachment == null) {
							continue;
						}

						final String id = attachment.optString("id");
						final String tempUrl = attachment.optString("url")
								.replaceFirst("^(.*?:)", "");
						PLLog.debug(String.format(" - Checking attachment ID: %s (%s)", id, tempUrl));
						// Either test is enough. A missing attachmentID gives null, which never
						// equals an id, so the URL test decides.
						if (!(id.equals(attachmentId) || tempUrl.equals(url))) {
							// No match.
							continue;
						} else {
							// Match found!
							PLLog.debug("   Match!");
						}

						final boolean didLaunch = launchAttachment(attachment, originalUrl);
						if (didLaunch) {
							return true;
						}
					}

					// Just carry on as usual.
					result = super.shouldOverrideUrlLoading(view, originalUrl);
				}

				return result;
			}
		}

		/**
		 * Fills every view from the message and then shows switcher child 1. Both the direct path
		 * and LoadDetailTask's success path end here.
		 */
		public void loadMessage() {
			this.mSubjectTextView.setText(this.message.getSubject());
			// The date is shown in the login organization's timezone and formatted with a 12-hour
			// clock, AM/PM and the zone name.
			DateTime dt = this.message.getDate().withZone(PLUtil.getLoginOrgTimezone());
			this.mDateTextView.setText(dt.toString("MMM dd, yyyy - hh:mm a z"));
			this.mSenderTextView.setText(this.message.getSender());

			final String regarding = this.message.getRegarding();
			final double audioLength = this.message.getAudioLength();

			if (PLUtil.validateString(regarding)) {
				this.mRegardingRow.setVisibility(View.VISIBLE);
				this.mRegardingRowDivider.setVisibility(View.VISIBLE);
				this.mRegardingTextView.setText(regarding);
			} else {
				this.mRegardingRow.setVisibility(View.GONE);
				this.mRegardingRowDivider.setVisibility(View.GONE);
			}

			// An audio length of exactly 0, the default LoadDetailTask uses when the server sends
			// none, hides the audio row and its divider.
			if (audioLength == 0) {
				this.mAudioRow.setVisibility(View.GONE);
				this.mAudioRowDivider.setVisibility(View.GONE);
			} else {
				this.mAudioRow.setVisibility(View.VISIBLE);
				this.mAudioRowDivider.setVisibility(View.VISIBLE);
				this.mAudioLabel.setText(String.format("%1$s (%2$s)",
						getString(R.string.audio), PLUtil.formatTimeString(audioLength)));
				this.mAudioRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDownloadAndPlayAudioTask = PLUtil.downloadAndPlayAudio(MessageFragment.this.getActivity(), MessageFragment.this.message.getId(), new PLCallback<Boolean, Void>() {
							@Override
							public void onPostExecute(Boolean obj) {
								// Clears the field when playback finishes, so onPause and
								// onDestroy have nothing to cancel.
								mDownloadAndPlayAudioTask = null;
							}
						});
					}
				});
			}

			String htmlString = this.message.getContent();
			htmlString = PLUtil.linkifyHtml(htmlString);

			this.mWebView.setWebViewClient(new MessageWebViewClient(getActivity(), this.message.getSubject()));
			this.mWebView.setFocusableInTouchMode(false);
			this.mWebView.setFocusable(false);
			// A null base URL loads the linkified HTML with no origin, and tapped links go through
			// MessageWebViewClient.
			this.mWebView.loadDataWithBaseURL(null, htmlString, "text/html", "utf8", null);

			this.mSwitcher.setDisplayedChild(1);
		}

		private LoadDetailTask loadDetailTask;

		/**
		 * Blocks on the Volley future off the main thread to fetch the message body, plain text
		 * and audio length, then saves them with DatabaseUtil. A non-empty plain text means the
		 * next showing skips the fetch.
		 */
		private class LoadDetailTask extends AsyncTask<Void, Void, Boolean> {
			@Override protected Boolean doInBackground(Void... voids) {
				boolean success;

				try {
					final VolleyFuture<JSONObject> volleyFuture = new VolleyFuture<>();

					Api.InboxMessageGet(message.getId(), volleyFuture);

					final JSONObject response = volleyFuture.get();
					message.setContent(response.optString("message"));
					message.setPlainText(response.optString("plaintext"));
					message.setAudioLength(response.optDouble("audioLength", 0));

					DatabaseUtil.update(message);

					success = true;
				} catch (InterruptedException | ExecutionException e) {
					success = false;
				}

				return success;
			}

			@Override protected void onPostExecute(Boolean successful) {
				if (successful) {
					loadMessage();
				}
				else {
					getActivity().findViewById(R.id.error).setVisibility(View.VISIBLE);
					((TextView) getActivity().findViewById(R.id.error_message)).setText(getString(R.string.error_loading_message));
				}
			}
		}
	}
}
