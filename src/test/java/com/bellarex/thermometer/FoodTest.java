/*
 * Checks the food choice grid and the custom food form. The grid starts with eight default foods,
 * and custom foods are added through the form with request code CREATE_NEW_TYPE. A custom food is
 * read back from FoodImpl by the uuid the form returns. Values typed in Fahrenheit are stored in
 * Celsius, and deletion happens after a confirm dialog. The default targets and the Utils
 * conversions are checked too.
 */
package com.bellarex.thermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.bean.Configuration;
import com.bellarex.thermometer.bean.SettingUtility;
import com.bellarex.thermometer.bean.impl.FoodImpl;
import com.bellarex.thermometer.entities.Food;
import com.bellarex.thermometer.ui.FoodChoiceActivity;
import com.bellarex.thermometer.ui.FoodTypeInfoActivity;
import com.bellarex.thermometer.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class FoodTest extends AppTestBase {

    private static GridView grid(Activity choice) {
        return choice.findViewById(R.id.gv_food_choice);
    }

    private static Food item(Activity choice, int position) {
        // Reads the Food behind a grid cell from the adapter, so positions match the order shown.
        return (Food) grid(choice).getAdapter().getItem(position);
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    /** Fills the custom food form that the choice screen opened and saves it. */
    private static FoodTypeInfoActivity save(Intent request, String name, String rare, String wellDone) {
        // The form is built from the intent the choice screen sent, so it sees the same type and
        // extras.
        FoodTypeInfoActivity form = Robolectric.buildActivity(FoodTypeInfoActivity.class, request).setup().get();
        type(form, R.id.ed_temp_name, name);
        type(form, R.id.ed_temp_rare, rare);
        type(form, R.id.ed_temp_welldone, wellDone);
        // Pressing ensure saves the food and sets the form's result intent, which carries the
        // food's uuid.
        form.findViewById(R.id.bt_target_ensure).performClick();
        return form;
    }

    /** Adds a custom food through the add button and hands the form's result back. */
    private Food addCustom(FoodChoiceActivity choice, String name, String rare, String wellDone) {
        choice.findViewById(R.id.bt_addnew).performClick();
        // The add button starts the form for a result. The request is taken from Robolectric's
        // record of started activities.
        ShadowActivity.IntentForResult request = shadowOf(choice).getNextStartedActivityForResult();
        assertEquals(FoodChoiceActivity.FoodInfoType.CREATE_NEW_TYPE, request.requestCode);
        FoodTypeInfoActivity form = save(request.intent, name, rare, wellDone);
        // Separately built activities do not pass results to each other, so the form's result is
        // handed to the choice screen by hand, as onActivityResult would receive it.
        shadowOf(choice).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // Reads the stored food back by uuid, so the returned Food is what the database holds.
        return new FoodImpl(choice).getFoodByUUID(shadowOf(form).getResultIntent().getStringExtra("uuid"));
    }

    @Test
    public void gridShowsDefaultFoodsThenCustomFoodsAddedThroughTheForm() {
        FoodChoiceActivity choice = Robolectric.buildActivity(FoodChoiceActivity.class).setup().get();
        assertEquals(8, grid(choice).getAdapter().getCount());
        assertEquals("Fish", item(choice, 0).Display);
        assertEquals("Veal", item(choice, 7).Display);
        Food ribs = addCustom(choice, "Ribs", "", "75");
        // Custom foods follow the defaults, so the first one lands at index 8.
        assertEquals(9, grid(choice).getAdapter().getCount());
        assertEquals("Ribs", item(choice, 8).Display);
        // Adding a food also sets the choice screen's own result to that food, under "data".
        Food chosen = shadowOf(choice).getResultIntent().getParcelableExtra("data");
        assertEquals(ribs.Uid, chosen.Uid);
        // A fresh choice screen still lists Ribs, so custom foods are read from storage and not
        // kept in memory.
        FoodChoiceActivity again = Robolectric.buildActivity(FoodChoiceActivity.class).setup().get();
        assertEquals("Ribs", item(again, 8).Display);
    }

    @Test
    public void formTakesValuesInFahrenheitAndEmptyFieldMeansNoTarget() {
        SettingUtility.setTemperatureUnit(SettingUtility.TempUnit.Fahrenheit);
        FoodChoiceActivity choice = Robolectric.buildActivity(FoodChoiceActivity.class).setup().get();
        Food ribs = addCustom(choice, "Ribs", "", "160");
        // 160 °F is stored as round((160 - 32) * 5 / 9) = round(71.1) = 71 °C.
        assertEquals(71, ribs.WellDone);
        // An empty field stores Food.IllegalTemp. Medium, never typed into, is unset as well.
        assertEquals(Food.IllegalTemp, ribs.Rare);
        assertEquals(Food.IllegalTemp, ribs.Medium);

        // Opening the form with FOODINFO_TYPE and a uuid loads that food for editing.
        Intent edit = new Intent().putExtra("type", FoodChoiceActivity.FoodInfoType.FOODINFO_TYPE)
                .putExtra("uuid", ribs.Uid);
        FoodTypeInfoActivity form = Robolectric.buildActivity(FoodTypeInfoActivity.class, edit).setup().get();
        assertEquals("Food", text(form.getWindow().getDecorView(), R.id.tv_title));
        // The stored 71 °C shows back as round(71 * 9 / 5 + 32) = round(159.8) = 160 °F, and the
        // unset rare target shows as an empty field.
        assertEquals("160", text(form.getWindow().getDecorView(), R.id.ed_temp_welldone));
        assertEquals("", text(form.getWindow().getDecorView(), R.id.ed_temp_rare));
        save(edit, "Short ribs", "120", "170");
        // The row found by the same uuid now holds the edited values.
        Food saved = new FoodImpl(choice).getFoodByUUID(ribs.Uid);
        assertEquals("Short ribs", saved.Display);
        // 120 °F gives round(48.9) = 49 °C, and 170 °F gives round(76.7) = 77 °C.
        assertEquals(49, saved.Rare);
        assertEquals(77, saved.WellDone);
        // A custom food gets the custom icon.
        assertEquals(R.drawable.ic_home_type_custom, saved.ResourceId);
    }

    @Test
    public void deletingACustomFoodRemovesItFromStoreAndGrid() {
        FoodChoiceActivity choice = Robolectric.buildActivity(FoodChoiceActivity.class).setup().get();
        Food ribs = addCustom(choice, "Ribs", "", "75");
        // Builds the cell for index 8, the one custom food, and clicks its first child to open the
        // form for editing.
        View cell = grid(choice).getAdapter().getView(8, null, grid(choice));
        ((ViewGroup) cell).getChildAt(0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(choice).getNextStartedActivityForResult();
        assertEquals(FoodChoiceActivity.FoodInfoType.FOODINFO_TYPE, request.requestCode);

        FoodTypeInfoActivity form = Robolectric.buildActivity(FoodTypeInfoActivity.class, request.intent).setup().get();
        // Delete asks first. The food stays until the dialog's ensure button is pressed.
        form.findViewById(R.id.bt_target_delete).performClick();
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Delete this food?", text(confirm, R.id.tv_message));
        confirm.findViewById(R.id.bt_ensure).performClick();
        assertNull(new FoodImpl(choice).getFoodByUUID(ribs.Uid));
        // After the confirm, the store has no row for the uuid and the form finishes.
        assertTrue(form.isFinishing());

        // Handing the result back makes the choice screen drop the food from the grid and echo its
        // uuid in its own result.
        shadowOf(choice).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals(8, grid(choice).getAdapter().getCount());
        assertEquals(ribs.Uid, shadowOf(choice).getResultIntent().getStringExtra("uuid"));
    }

    private static int[] targets(Food food) {
        // Order runs through the four doneness levels, rare to well done.
        return new int[]{food.Rare, food.MedRare, food.Medium, food.WellDone};
    }

    @Test
    public void defaultFoodTemperatures() {
        int none = Food.IllegalTemp;
        // A target a food lacks is IllegalTemp. Fish at index 0 has only a well-done target.
        assertArrayEquals(new int[]{none, none, none, 72}, targets(Configuration.defaultFoods[0]));
        assertArrayEquals(new int[]{none, none, none, 83}, targets(Configuration.defaultFoods[1]));
        assertArrayEquals(new int[]{52, 54, 60, 68}, targets(Configuration.defaultFoods[2]));
        assertArrayEquals(new int[]{56, 60, 70, 77}, targets(Configuration.defaultFoods[5]));
        assertArrayEquals(new int[]{none, 63, 65, 71}, targets(Configuration.defaultFoods[6]));
        assertArrayEquals(new int[]{56, 60, 70, 77}, targets(Configuration.defaultFoods[7]));
        assertEquals(R.drawable.ic_home_type_veal, Configuration.defaultFoods[7].ResourceId);
    }

    @Test
    public void conversionsRoundTripAndKeepTheNotSetMarker() {
        int f = SettingUtility.TempUnit.Fahrenheit;
        int c = SettingUtility.TempUnit.Celcius;
        // 52 °C gives 52 * 1.8 + 32 = 125.6, rounded to 126. Back, (126 - 32) * 5 / 9 = 52.2,
        // rounded to 52.
        assertEquals(126, Utils.getTempValue(f, 52));
        assertEquals(52, Utils.setTempValue(f, 126));
        assertEquals(52, Utils.getTempValue(c, 52));
        assertEquals(52, Utils.setTempValue(c, 52));
        // -40 is the point where both scales agree.
        assertEquals(-40, Utils.CelciusToFahrenheit(-40));
        assertEquals(0, Utils.FahrenheitToCelcius(32));
        // The not-set marker is left as it is in both directions, so a missing target stays
        // missing whatever the unit.
        assertEquals(Food.IllegalTemp, Utils.getTempValue(f, Food.IllegalTemp));
        assertEquals(Food.IllegalTemp, Utils.setTempValue(f, Food.IllegalTemp));
    }
}
