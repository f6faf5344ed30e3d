/*
 * Keeps the shown list in step with the service. Every load answer from CommentsService replaces
 * the adapter with a new one built from the loaded comments. sendComment, by contrast, first adds
 * the new comment to the current adapter so it shows before the service replies. onCommentAdded
 * and onCommentDeleted both call loadComments again whatever their outcome, so the placeholder is
 * replaced by the stored comment or disappears. The context menu reads its comment by position
 * from whichever adapter is in place at that moment.
 */
package it.smart21.android.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.adapters.CommentsListAdapter;
import it.smart21.android.model.Comment;
import it.smart21.android.model.CommentsService;
import it.smart21.android.model.CommentsServiceDelegate;
import it.smart21.android.model.Content;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the comments of the content given by the "Content" extra and lets the logged user add one.
 * A long press on a comment offers to copy it, to report it and, on the user's own comments, to
 * delete it. After every add or delete the list is loaded again from the service.
 */
public class CommentsListActivity extends AppCompatActivity implements CommentsServiceDelegate {
	private static final String TAG = "CommentsListActivity";

	/**
	 * Null when the extra is missing; then nothing is loaded and nothing is sent.
	 */
	private Content content;
	/**
	 * One service serves loading, adding and deleting, and it is cancelled once, in onDestroy.
	 */
	private CommentsService commentsService;

	private ListView lvComments;
	private TextView tvEmptyComments;
	private EditText etComment;
	private Button btnSendComment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments_list_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		content = (Content) getIntent().getSerializableExtra("Content");
		if (content != null && content.getTitle() != null) {
			setTitle(content.getTitle());
		}

		registerViews();

		commentsService = new CommentsService(this, this);
		loadComments();
	}

	private void registerViews() {
		lvComments = (ListView) findViewById(R.id.lvComments);
		tvEmptyComments = (TextView) findViewById(R.id.tvEmptyComments);
		etComment = (EditText) findViewById(R.id.etComment);
		btnSendComment = (Button) findViewById(R.id.btnSendComment);

		btnSendComment.setOnClickListener(sendCommentClickListener);
		registerForContextMenu(lvComments);
	}

	private void loadComments() {
		if (content != null) {
			// Comments are fetched by the content's id together with the logged user, which is
			// passed along as it is.
			commentsService.getByDiscussionId(content.getId(), FUtils.getUserLogged(this));
		}
	}

	private View.OnClickListener sendCommentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendComment();
		}
	};

	private void sendComment() {
		String text = etComment.getText().toString().trim();
		// An empty comment is not sent.
		if (text.length() == 0 || content == null) {
			return;
		}
		User user = FUtils.getUserLogged(this);
		// A guest cannot comment, and the typed text stays in the field.
		if (user == null) {
			return;
		}
		Log.d(TAG, "sendComment");

		// The comment is shown at once without an id, which the adapter labels as "sending".
		Comment comment = new Comment("", content.getId(), user.getUsername(), "", text);
		// getCommentsAdapter creates an adapter when none is set yet, for example when the first
		// load has not answered.
		getCommentsAdapter().addComment(comment);
		tvEmptyComments.setVisibility(View.GONE);
		// The field is cleared as soon as the comment is queued, not when the service confirms it.
		etComment.setText("");

		commentsService.addComment(content.getId(), text, user);
	}

	/**
	 * The adapter is made with the application context, which its author links need.
	 */
	private CommentsListAdapter getCommentsAdapter() {
		// Returns the adapter in place at the moment of the call. onCommentsLoaded replaces it on
		// every load, so an adapter must not be held across a reload.
		CommentsListAdapter adapter = (CommentsListAdapter) lvComments.getAdapter();
		if (adapter == null) {
			adapter = new CommentsListAdapter(getApplicationContext(), R.layout.comment_list_row, new ArrayList<Comment>());
			lvComments.setAdapter(adapter);
		}
		return adapter;
	}

	@Override
	public void onCommentsLoaded(List<Comment> comments, String message) {
		Log.d(TAG, "onCommentsLoaded");
		// A message does not stop the list from being rebuilt. With comments null, the list
		// becomes empty and the empty label shows.
		if (message != null) {
			FUtils.printMessage(this, message, Toast.LENGTH_SHORT);
		}
		if (comments == null) {
			comments = new ArrayList<Comment>();
		}
		// A fresh adapter drops the placeholder added by sendComment, and the comments are copied
		// into a new ArrayList for it.
		lvComments.setAdapter(new CommentsListAdapter(getApplicationContext(), R.layout.comment_list_row, new ArrayList<Comment>(comments)));
		tvEmptyComments.setVisibility(comments.size() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCommentAdded(boolean esito, String message) {
		Log.d(TAG, "onCommentAdded: " + esito);
		// A failure only shows a message. The reload after it still runs, so the list matches what
		// the service holds.
		if (!esito && message != null) {
			FUtils.printMessage(this, message, Toast.LENGTH_SHORT);
		}
		loadComments();
	}

	@Override
	public void onCommentDeleted(boolean esito, String message) {
		Log.d(TAG, "onCommentDeleted: " + esito);
		if (!esito && message != null) {
			FUtils.printMessage(this, message, Toast.LENGTH_SHORT);
		}
		loadComments();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because the menu is registered on the ListView, whose long press supplies
		// AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Comment comment = getCommentsAdapter().getItem(info.position);
		// A comment still being sent has no id yet and offers nothing.
		if (comment == null || comment.getId().equals("")) {
			return;
		}
		// Copy and report are offered on every comment that has an id. Delete is added only when
		// the logged username equals the comment's author.
		menu.add(0, FUtils.MENU_COMMENT_COPY_ID, 0, R.string.comments_list_menu_copy);
		menu.add(0, FUtils.MENU_COMMENT_REPORT_ID, 1, R.string.comments_list_menu_report);
		User user = FUtils.getUserLogged(this);
		if (user != null && user.getUsername().equals(comment.getCreatedBy())) {
			menu.add(0, FUtils.MENU_COMMENT_DELETE_ID, 2, R.string.comments_list_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Read again by position from the current adapter. It is final so the dialog's listener
		// can still use it after the menu closes.
		final Comment comment = getCommentsAdapter().getItem(info.position);
		boolean result = true;

		switch (item.getItemId()) {
			case FUtils.MENU_COMMENT_COPY_ID:
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText("comment", comment.getText()));
				break;
			case FUtils.MENU_COMMENT_REPORT_ID:
				Intent intent = new Intent(this, ReportAbuseActivity.class);
				// The report screen gets the comment's id and the comment object type, not the
				// text.
				intent.putExtra("objectId", comment.getId());
				intent.putExtra("objectType", FUtils.ABUSE_OBJECT_TYPE_COMMENT);
				startActivity(intent);
				break;
			case FUtils.MENU_COMMENT_DELETE_ID:
				new AlertDialog.Builder(this)
						.setTitle(R.string.confirm_dialog_delete_item_title)
						.setMessage(R.string.confirm_dialog_delete_item_messagge)
						.setPositiveButton(R.string.delete_item_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The user is read again when the delete is confirmed. The answer
								// arrives in onCommentDeleted, which reloads the list.
								commentsService.deleteComment(comment.getId(), FUtils.getUserLogged(CommentsListActivity.this));
							}
						})
						.setNegativeButton(R.string.delete_item_cancel, null)
						.show();
				break;
			default:
				result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Not on stop: a comment being sent must reach the service while another screen is open.
		commentsService.cancelOperation();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
