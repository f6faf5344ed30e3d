package it.smart21.android.gootta.service_notification.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import it.smart21.android.AppTestSupport;
import it.smart21.android.gootta.service_notification.models.Notification;
import it.smart21.android.gootta.service_notification.models.Subscription;
import it.smart21.android.gootta.service_notification.task.NotificationRetrievedJSONParserTask;
import it.smart21.android.gootta.service_notification.task.OnJSONParsedCallback;
import it.smart21.android.gootta.service_notification.task.PublishJSONParserTask;
import it.smart21.android.gootta.service_notification.task.SubscribeJSONParserTask;
import it.smart21.android.gootta.service_notification.task.SubscriptionsBySubscriberJSONParserTask;

/**
 * Subscriptions and the notifications history through NotificationServiceImpl and the stand-in
 * server, the answers handed to the parser tasks as SelectSubscriptionsActivity, TabBannerFragment,
 * GoottaContentDetailsActivityCompat and TabNotificationFragment do.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private static final String GIFT_CHANNEL = "/gootta/casa/idraulico/c2";

	private final I_ServiceNotification service = new NotificationServiceImpl();
	private Context app;
	private String giver;

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		giver = "t4giver" + System.nanoTime();
	}

	@Test
	public void aSubscriberNearAGiftIsListedPushedToAndTheGiftSubscriptionDeleted() throws Exception {
		// SelectSubscriptionsActivity: a click sends the category row, enabled
		String near = "t4near" + System.nanoTime();
		Subscription row = subscription(near, "/gootta/casa");
		row.setEnabled(true);
		JSONArray rowJson = json(row);
		String subscribed = answer(I_ServiceNotification.SUBSCRIBE_CODE, l -> service.subscribe(app, l, rowJson));
		assertTrue(this.<Boolean>parsed(cb -> new SubscribeJSONParserTask(app, cb).execute(subscribed)));
		List<Subscription> listed = subscriptionsOf(row.getSubscriber());
		assertEquals(1, listed.size());
		assertEquals("/gootta/casa", listed.get(0).getChannel());
		assertEquals(row.getSubscriber(), listed.get(0).getSubscriber());
		assertTrue(listed.get(0).isEnabled());

		// TabBannerFragment: the gift in a sub-category is published, then pushed to the subscribers answered
		String published = answer(I_ServiceNotification.PUBLISH_CODE, l -> service.publish(l, subscription(giver, GIFT_CHANNEL)));
		List<String> subscribers = parsed(cb -> new PublishJSONParserTask(app, cb).execute(published));
		assertTrue(subscribers.toString(), subscribers.contains(near));
		assertFalse(subscribers.contains(giver));
		JSONArray push = push(near);
		JSONObject pushed = new JSONArray(answer(I_ServiceNotification.SEND_PUSH_CODE, l -> service.sendPush(app, l, push)))
				.getJSONObject(0);
		assertEquals(I_ServiceNotification.SUCCESS_CODE, pushed.getString("code"));
		assertEquals(near, pushed.getJSONObject("message").getJSONArray("to").getString(0));

		// GoottaContentDetailsActivityCompat: deleting the gift deletes the giver's subscription to it
		String giverUri = subscription(giver, GIFT_CHANNEL).getSubscriber();
		assertEquals(1, subscriptionsOf(giverUri).size());
		assertTrue(answer(I_ServiceNotification.DELETE_CODE, l -> service.delete(l, "Gootta", giverUri, GIFT_CHANNEL))
				.contains(I_ServiceNotification.SUCCESS_CODE));
		assertEquals(0, subscriptionsOf(giverUri).size());
	}

	@Test
	public void anEmptySubscriptionIsRefusedAndAMissingOneIsNotDeleted() {
		String refused = answer(I_ServiceNotification.SUBSCRIBE_CODE, l -> service.subscribe(app, l, new JSONArray()));
		assertFalse(this.<Boolean>parsed(cb -> new SubscribeJSONParserTask(app, cb).execute(refused)));
		String missing = subscription(giver, GIFT_CHANNEL).getSubscriber();
		assertTrue(answer(I_ServiceNotification.DELETE_CODE, l -> service.delete(l, "Gootta", missing, GIFT_CHANNEL))
				.contains(I_ServiceNotification.FAIL_CODE));
	}

	@Test
	public void theHistoryShowsTheLatestGiftFirst() {
		answer(I_ServiceNotification.PUBLISH_CODE, l -> service.publish(l, subscription(giver, GIFT_CHANNEL)));
		String all = answer(I_ServiceNotification.GET_ALL_CODE, service::getAll);
		List<Notification> history = parsed(cb -> new NotificationRetrievedJSONParserTask(app, cb).execute(all));
		assertTrue(history.size() > 1);
		Notification latest = history.get(0);
		assertEquals("c2", latest.getUid());
		assertEquals("Riparazione perdite in 24 ore", latest.getTitle());
		assertEquals("Nuova donazione da " + giver, latest.getDescription());
		assertEquals(giver, latest.getCreatedBy());
		assertEquals(45.4642f, latest.getPlaceLat(), 0.0001f);
	}

	/** As SelectSubscriptionsActivity and TabBannerFragment build them: position, default radius, channel. */
	private Subscription subscription(String username, String channel) {
		Subscription subscription = new Subscription(app);
		subscription.setAppId("Gootta");
		subscription.setSubscriber(username);
		subscription.setLat(45.4642);
		subscription.setLon(9.19);
		subscription.setRadius(20000);
		subscription.setChannel(channel);
		return subscription;
	}

	private List<Subscription> subscriptionsOf(String subscriberUri) {
		String body = answer(I_ServiceNotification.GET_SUBSCRIPTIONS_BY_SUBSCRIBER,
				l -> service.getSubscriptionsBySubscriber(l, subscriberUri, "Gootta"));
		return parsed(cb -> new SubscriptionsBySubscriberJSONParserTask(app, cb).execute(body));
	}

	/** SelectSubscriptionsActivity.createJSONSubscription. */
	private static JSONArray json(Subscription subscription) throws JSONException {
		JSONObject json = new JSONObject().put("app_id", subscription.getAppId()).put("subscriber", subscription.getSubscriber())
				.put("lat", subscription.getLat()).put("lon", subscription.getLon()).put("radius", subscription.getRadius())
				.put("channel", subscription.getChannel()).put("enabled", subscription.isEnabled());
		return new JSONArray().put(json);
	}

	/** TabBannerFragment.createPushObject, sent as mario. */
	private static JSONArray push(String to) throws JSONException {
		JSONObject json = new JSONObject().put("tenant", "gootta")
				.put("auth", "Basic " + Base64.encodeToString("mario:mario123".getBytes(), Base64.NO_WRAP))
				.put("type", "alert").put("to", to).put("message", "Nuova donazione da Gootta")
				.put("historyvisible", false).put("contentId", "c2");
		return new JSONArray().put(json);
	}

	private static String answer(int code, Consumer<OnHttpGETListener> call) {
		List<String> got = new ArrayList<>();
		call.accept((result, requestCode) -> got.add(requestCode == code ? result : "request code " + requestCode));
		assertTrue(AppTestSupport.waitFor(() -> !got.isEmpty()));
		return got.get(0);
	}

	private <T> T parsed(Consumer<OnJSONParsedCallback<T>> task) {
		List<T> got = new ArrayList<>();
		task.accept(got::add);
		assertTrue(AppTestSupport.waitFor(() -> !got.isEmpty()));
		return got.get(0);
	}
}
