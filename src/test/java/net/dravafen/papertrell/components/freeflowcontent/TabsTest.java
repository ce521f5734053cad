/*
 * Checks FF03, which puts each page of the "ff03" chapter in a tab whose content is an
 * FF03TabContent activity holding a WebView. Three custom Robolectric shadows are installed
 * through @Config. Two empty ones replace Robolectric's TabHost and TabSpec shadows so the
 * framework's real code runs. ChildActivities replaces LocalActivityManager so that tab activities
 * are built and torn down with Robolectric controllers. The tests cover tab titles and loaded
 * pages, switching tabs, a tab page's internal link, tab widths after rotation, and that
 * destroying the screen destroys the tab WebViews.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowViewGroup;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;

/** FF03 shows each page of its chapter as a tab and switches pages with the tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabsTest.RealTabHost.class, TabsTest.RealTabSpec.class, TabsTest.ChildActivities.class })
public class TabsTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** Robolectric's own TabHost shadows only record tab specs; these let the real TabHost add tabs and start their pages. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// This shadow is empty like RealTabHost, so the framework's own TabSpec code runs.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** The framework starts and destroys a tab's activity through ActivityThread, which has no system context here. */
	@Implements(LocalActivityManager.class)
	public static class ChildActivities {
		/**
		 * Holds a controller for each tab activity this shadow started, in start order, so that
		 * dispatchDestroy can take them all down.
		 */
		private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

		/**
		 * Builds and fully sets up the activity the intent names with Robolectric, then hands its
		 * window to the TabHost as the tab's content.
		 */
		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// The intent's component class is loaded by name; asSubclass throws ClassCastException
			// if that class is not an Activity.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			started.add(Robolectric.buildActivity(cls, intent).setup());
			return started.get(started.size() - 1).get().getWindow();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			// Each started tab activity goes through pause, stop and destroy in that order.
			started.forEach(c -> c.pause().stop().destroy());
		}
	}

	@Test
	public void tabsShowTheChapterPagesAndSwitch() throws Exception {
		FF03 tabs = SampleBook.component(SampleBook.open(stub), "ff03", null);
		TabHost host = tabs.findViewById(android.R.id.tabhost);
		// The ff03 chapter has three pages, so there are three tabs.
		assertEquals(3, host.getTabWidget().getTabCount());
		assertEquals("Knots", ((TextView) host.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tvTabTitle)).getText().toString());
		// FF03TabContent.getWebview looks up a tab's WebView by index; tab 0 has loaded tab1.html.
		assertTrue(Shadows.shadowOf(FF03TabContent.getWebview(0)).getLastLoadedUrl().endsWith("content/ff03/tab1.html"));

		// Clicking the third tab view makes tab index 2 current.
		host.getTabWidget().getChildTabViewAt(2).performClick();
		assertEquals(2, host.getCurrentTab());
		// The WebView's context is the tab activity that created it, so the cast reaches the
		// FF03TabContent for the Charts tab.
		FF03TabContent charts = (FF03TabContent) FF03TabContent.getWebview(2).getContext();
		assertTrue(Shadows.shadowOf(charts.getWebView()).getLastLoadedUrl().endsWith("content/ff03/tab3.html"));
		assertEquals("Charts", charts.getContextName());
		// The link carries the tab's file path URL-encoded, with '/' as %2F, and its object id
		// tab3.
		assertEquals("papertrell://navigatetocomponent/ff03?filePath=content%2Fff03%2Ftab3.html&@ObjInstanceId=tab3",
				charts.getInternalLink(charts));
	}

	@Test
	public void rotationResizesTheTabsToTheNewWidth() throws Exception {
		FF03 tabs = SampleBook.component(SampleBook.open(stub), "ff03", null);
		TabWidget bar = ((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget();
		// ALLOW_SCREEN_ROTATION is a static shared with later tests, so it is set only around the
		// configuration change and cleared again straight after.
		PapyrusConst.ALLOW_SCREEN_ROTATION = true;
		RuntimeEnvironment.setQualifiers("+land");
		tabs.onConfigurationChanged(tabs.getResources().getConfiguration());
		PapyrusConst.ALLOW_SCREEN_ROTATION = false;
		// Each of the 3 tabs takes a third of the new width by integer division; for example, 800
		// pixels gives 266 per tab.
		assertEquals(tabs.getResources().getDisplayMetrics().widthPixels / 3, bar.getChildTabViewAt(2).getLayoutParams().width);
	}

	@Test
	public void closingTheScreenDestroysItsTabPages() throws Exception {
		// Starts the component through the library as the app would. Wait.started returns the
		// intent this fires, which builds FF03 under a controller so the screen's lifecycle can be
		// driven through to destroy.
		PapyrusBaseLibraryActivity.startComponent(SampleBook.open(stub), "/app/components/component[@instanceId='ff03']", null, true);
		ActivityController<FF03> screen = Robolectric.buildActivity(FF03.class, Wait.started()).setup();
		// The first tab's WebView is kept before teardown so it can be checked afterwards.
		WebView page = FF03TabContent.getWebview(0);
		screen.pause().stop().destroy();
		assertTrue(Shadows.shadowOf(page).wasDestroyCalled());
	}
}
