/*
 * Walks MA02's form records from a new record to reading them back. Add new starts
 * MA02TemplateView on the form page, and saveForm stores the data and title and finishes with
 * RESULT_OK. Passing that result to MA02 reloads its list. A page also reads the stored records
 * through executeInComponent, whose answer comes back as a javascript: call on the given WebView.
 */
package net.dravafen.papertrell.components.microapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;

/** A form record saved from MA02's form page is listed, reopened, and read back by pages. */
@RunWith(RobolectricTestRunner.class)
public class MA02FormRecordsTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Before
	public void openBook() throws Exception {
		MicroAppBook.open(stub);
	}

	@Test
	public void formSavedFromThePageIsListedOpenedAndReadByPages() {
		MA02 ma02 = Robolectric.buildActivity(MA02.class, MicroAppBook.component("ma02")).setup().get();
		MicroAppBook.idle(100);
		ShadowActivity shadow = Shadows.shadowOf(ma02);

		ma02.findViewById(R.id.btnAddNew).performClick();
		Intent form = shadow.getNextStartedActivity();
		assertEquals(MA02TemplateView.class.getName(), form.getComponent().getClassName());
		assertTrue(form.getBundleExtra("BundleExtra").getString("templatePath").endsWith("ma/ma02_form.html"));

		MA02TemplateView view = Robolectric.buildActivity(MA02TemplateView.class, form).setup().get();
		assertEquals(View.GONE, view.findViewById(R.id.llNavigation).getVisibility()); // no browser buttons
		// The data is a JSON array of field values, and the title holds its columns separated by
		// #: here Moby Dick and 12.
		view.saveForm("[\"Moby Dick\",\"12\",\"\"]", "Moby Dick#12");
		assertTrue(view.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(view).getResultCode());

		// Robolectric does not return results by itself, so the result is delivered to MA02 by
		// hand, as the platform would after the form closes.
		shadow.receiveResult(form, Activity.RESULT_OK, null);
		ListView list = (ListView) ma02.findViewById(R.id.lvSavedTemplates);
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		Bundle reopened = shadow.getNextStartedActivity().getBundleExtra("BundleExtra");
		assertEquals("[\"Moby Dick\",\"12\",\"\"]", reopened.getString("templateData"));
		assertEquals("Moby Dick#12", reopened.getString("templateTitle"));

		WebView page = new WebView(ma02);
		HashMap<String, Object> query = new HashMap<String, Object>();
		query.put("method", "getformdata");
		query.put("callback", "showForms");
		Bundle extras = new Bundle();
		extras.putSerializable("hashMapExtra", query);
		// getformdata names showForms as the JavaScript callback that the records are passed to.
		PapyrusBaseLibraryActivity.executeInComponent(ma02, "ma02", extras, page);
		MicroAppBook.idle(10);
		String js = Shadows.shadowOf(page).getLastLoadedUrl();
		assertTrue(js, js.startsWith("javascript:showForms(") && js.contains("Moby Dick"));

		// This call asks the ma02b instance for its own records; the reload after it must still
		// list MA02's one record.
		PapyrusBaseLibraryActivity.executeInComponent(ma02, "ma02b", extras, page); // another form's records
		MicroAppBook.idle(10);
		shadow.receiveResult(form, Activity.RESULT_OK, null); // the list reloads its own records
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void recordWithEmptyTitleFieldsIsListedWithEmptyColumns() {
		MA02 ma02 = Robolectric.buildActivity(MA02.class, MicroAppBook.component("ma02")).setup().get();
		MicroAppBook.idle(100);
		ShadowActivity shadow = Shadows.shadowOf(ma02);
		ma02.findViewById(R.id.btnAddNew).performClick();
		Intent form = shadow.getNextStartedActivity();
		Robolectric.buildActivity(MA02TemplateView.class, form).setup().get().saveForm("[\"\",\"\",\"\"]", "#");
		shadow.receiveResult(form, Activity.RESULT_OK, null);

		ListView list = (ListView) ma02.findViewById(R.id.lvSavedTemplates);
		View row = list.getAdapter().getView(0, null, list);
		// The title # splits into two empty columns, and the row still gets one view for each.
		assertEquals(2, ((LinearLayout) row.findViewById(R.id.lvTitle)).getChildCount());
	}
}
