/*
 * Checks that the gender dialog reports the view id of the tapped row to its listener.
 */
package com.syrifen.activity;

import static org.junit.Assert.assertEquals;

import com.syrifen.jilintong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SexChooserDialogTest {

    @Test
    public void choiceReportsTheIdOfTheTappedRow() {
        SexChooserDialog dialog = new SexChooserDialog(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda store its result, since a captured local must stay
        // effectively final.
        final int[] chosen = {0};
        dialog.setGenderListener(gender -> chosen[0] = gender);
        dialog.show();
        dialog.findViewById(R.id.tv_choose_female).performClick();
        assertEquals(R.id.tv_choose_female, chosen[0]);
    }
}
