/*
 * Builds and holds a multi-step questionnaire for one condition chosen by an integer id, and
 * tracks the user's position in it so it can be scored and passed between Android components. The
 * Context constructor runs init, which picks one builder; that builder reads every description,
 * button label and option text from string resources and appends Step objects to steps in display
 * order. Callers then move through the list with hasNextStep/nextStep and
 * hasPreviousStep/previousStep, read getCurrentStep, and finally call getScore to add up each
 * step's selected value. Parcel support writes disease, currentStep and steps, in that order, but
 * never the Context.
 */
package com.pelnodor.model.test;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnodor.MSApplication;
import com.pelnodor.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Principal class for tests. Encapsulate the steps to do the test.
 * Each step has a list of keyValues and the user can only select one value.
 */
public class DiseaseTest implements Parcelable {

    private static final String CLASSTAG = DiseaseTest.class.getSimpleName();

    /**
     * Parcelable factory used by Android to rebuild instances; createFromParcel delegates to the
     * Parcel constructor, and newArray only allocates an empty array of the requested size.
     */
    public static final Creator<DiseaseTest> CREATOR = new Creator<DiseaseTest>() {
        @Override
        public DiseaseTest createFromParcel(Parcel in) {
            return new DiseaseTest(in);
        }

        @Override
        public DiseaseTest[] newArray(int size) {
            return new DiseaseTest[size];
        }
    };

    /**
     * Id that init compares against the MSApplication constants; an id matching none of them
     * leaves steps empty, so getNumSteps returns 0 and getCurrentStep returns null.
     */
    public int disease;
    /**
     * Needed only while the builders resolve strings; it is not written to a Parcel, so an
     * instance rebuilt from one has a null context and must not run init again.
     */
    public Context context;
    /**
     * Initialised at declaration, so the list exists before either constructor body runs; the
     * Parcel constructor depends on this because readTypedList fills an existing list rather than
     * creating one.
     */
    public List<Step> steps = new ArrayList<>();
    /**
     * Zero-based index into steps, starting at 0; nextStep and previousStep change it with no
     * bounds check, so it stays valid only if callers consult hasNextStep and hasPreviousStep
     * first.
     */
    public int currentStep;

    /**
     * The context is assigned before init because every builder calls context.getString; reversing
     * these two lines would throw on the first resource lookup.
     */
    public DiseaseTest(Context context, int id) {
        this.context = context;
        disease = id;
        this.init();
    }

    /**
     * Restores disease, currentStep and steps only; context stays null and init is not called, so
     * the steps come entirely from the parcel.
     */
    public DiseaseTest(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Init steps from each test. Each test has different informed questions with different keyValues
     */
    private void init() {
        // Ids are compared with == in a fixed order and the first match wins, so each instance
        // gets exactly one builder's steps; an unknown id matches no branch and adds nothing.
        if (disease == MSApplication.SPASTICITY) {
            initSpasticityStep();
        } else if (disease == MSApplication.PAIN) {
            initPainStep();
        } else if (disease == MSApplication.SLEEP) {
            initSleepStep();
        } else if (disease == MSApplication.BLADDER) {
            initBladderSteps();
        } else if (disease == MSApplication.SPASMS) {
            initSpasmsSteps();
        } else if (disease == MSApplication.WALKING) {
            initWalkingSteps();
        } else if (disease == MSApplication.SUPPORT) {
            initSupportSteps();
        }
    }

    /**
     * Builds a single step whose only option is key 0 with the literal text "0" and whose button
     * already carries the save label, so the test can be saved from its first and only screen and
     * hasNextStep is false at index 0.
     */
    private void initSpasmsSteps() {

        String stepDesc;
        Map<Integer, String> keyValuesMap;
        String btnLabel;

        // Step - 1
        stepDesc = context.getString(R.string.test_spasms_description_step_0);
        btnLabel = context.getString(R.string.save_test_label);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, "0");
        steps.add(new Step(stepDesc, btnLabel, keyValuesMap));

    }

    /**
     * Builds ten steps; the first nine share the "next" button label and only the tenth gets the
     * save label.
     */
    private void initSupportSteps() {

        String stepDesc;
        Map<Integer, String> keyValuesMap;
        String btnLabel;

        // Step - 1
        stepDesc = context.getString(R.string.test_support_description_step_0);
        btnLabel = context.getString(R.string.test_next_label);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_support_keyvalue_0_step_0));
        keyValuesMap.put(1, context.getString(R.string.test_support_keyvalue_1_step_0));
        keyValuesMap.put(2, context.getString(R.string.test_support_keyvalue_2_step_0));
        // In every four-argument call in this method the integer equals the number of entries just
        // put in the map: 3 here, 4 for steps 6 and 7; steps 3 and 10, which have two entries
        // each, use the three-argument constructor instead.
        Step step1 = new Step(stepDesc, btnLabel, keyValuesMap, 3);

        // Step - 2
        stepDesc = context.getString(R.string.test_support_description_step_1);
        // btnLabel is not reassigned here, so the "next" label read for step 1 is reused until
        // step 10; only keyValuesMap gets a fresh LinkedHashMap, so each Step receives its own
        // map.
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_support_keyvalue_0_step_1));
        keyValuesMap.put(1, context.getString(R.string.test_support_keyvalue_1_step_1));
        keyValuesMap.put(2, context.getString(R.string.test_support_keyvalue_2_step_1));
        Step step2 = new Step(stepDesc, btnLabel, keyValuesMap, 3);

        // Step - 3
        stepDesc = context.getString(R.string.test_support_description_step_2);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_support_keyvalue_0_step_2));
        keyValuesMap.put(1, context.getString(R.string.test_support_keyvalue_1_step_2));
        Step step3 = new Step(stepDesc, btnLabel, keyValuesMap);

        // Step - 4
        stepDesc = context.getString(R.string.test_support_description_step_3);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_support_keyvalue_0_step_3));
        keyValuesMap.put(1, context.getString(R.string.test_support_keyvalue_1_step_3));
        keyValuesMap.put(2, context.getString(R.string.test_support_keyvalue_2_step_3));
        Step step4 = new Step(stepDesc, btnLabel, keyValuesMap, 3);

        // Step - 5
        stepDesc = context.getString(R.string.test_support_description_step_4);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_support_keyvalue_0_step_4));
        keyValuesMap.put(1, context.getString(R.string.test_support_keyvalue_1_step_4));
        keyValuesMap.put(2, context.getString(R.string.test_support_keyvalue_2_step_4));
        Step step5 = new Step(stepDesc, btnLabel, keyValuesMap, 3);

        // Step - 6
        stepDesc = context.getString(R.string.test_support_description_step_5);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_support_keyvalue_0_step_5));
        keyValuesMap.put(1, context.getString(R.string.test_support_keyvalue_1_step_5));
        keyValuesMap.put(2, context.getString(R.string.test_support_keyvalue_2_step_5));
        keyValuesMap.put(3, context.getString(R.string.test_support_keyvalue_3_step_5));
        Step step6 = new Step(stepDesc, btnLabel, keyValuesMap, 4);

        // Step - 7
        stepDesc = context.getString(R.string.test_support_description_step_6);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_support_keyvalue_0_step_6));
        keyValuesMap.put(1, context.getString(R.string.test_support_keyvalue_1_step_6));
        keyValuesMap.put(2, context.getString(R.string.test_support_keyvalue_2_step_6));
        keyValuesMap.put(3, context.getString(R.string.test_support_keyvalue_3_step_6));
        Step step7 = new Step(stepDesc, btnLabel, keyValuesMap, 4);

        // Step - 8
        stepDesc = context.getString(R.string.test_support_description_step_7);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_support_keyvalue_0_step_7));
        keyValuesMap.put(1, context.getString(R.string.test_support_keyvalue_1_step_7));
        keyValuesMap.put(2, context.getString(R.string.test_support_keyvalue_2_step_7));
        Step step8 = new Step(stepDesc, btnLabel, keyValuesMap, 3);

        // Step - 9
        stepDesc = context.getString(R.string.test_support_description_step_8);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_support_keyvalue_0_step_8));
        keyValuesMap.put(1, context.getString(R.string.test_support_keyvalue_1_step_8));
        keyValuesMap.put(2, context.getString(R.string.test_support_keyvalue_2_step_8));
        Step step9 = new Step(stepDesc, btnLabel, keyValuesMap, 3);

        // Step - 10
        stepDesc = context.getString(R.string.test_support_description_step_9);
        // Switching the label only before the last step is what marks step 10 as the one that
        // saves the test.
        btnLabel = context.getString(R.string.save_test_label);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_support_keyvalue_0_step_9));
        keyValuesMap.put(1, context.getString(R.string.test_support_keyvalue_1_step_9));
        Step step10 = new Step(stepDesc, btnLabel, keyValuesMap);

        // The order of these calls sets each step's index: step1 sits at index 0, where
        // currentStep starts, and step10 at index 9, the last index that hasNextStep treats as the
        // end.
        steps.add(step1);
        steps.add(step2);
        steps.add(step3);
        steps.add(step4);
        steps.add(step5);
        steps.add(step6);
        steps.add(step7);
        steps.add(step8);
        steps.add(step9);
        steps.add(step10);
    }

    /**
     * Builds twelve steps, each with five options keyed 0 to 4, all created with the same false
     * and true flags; only the twelfth gets the save label.
     */
    private void initWalkingSteps() {

        String stepDesc;
        Map<Integer, String> keyValuesMap;
        String btnLabel;

        // Step - 1
        stepDesc = context.getString(R.string.test_walking_description_step_0);
        btnLabel = context.getString(R.string.test_next_label);
        // LinkedHashMap keeps insertion order, so options iterate as keys 0, 1, 2, 3, 4 in the
        // order they are put; a plain HashMap would not guarantee that order.
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_walking_keyvalue_0_step_0));
        keyValuesMap.put(1, context.getString(R.string.test_walking_keyvalue_1_step_0));
        keyValuesMap.put(2, context.getString(R.string.test_walking_keyvalue_2_step_0));
        keyValuesMap.put(3, context.getString(R.string.test_walking_keyvalue_3_step_0));
        keyValuesMap.put(4, context.getString(R.string.test_walking_keyvalue_4_step_0));
        Step step1 = new Step(stepDesc, btnLabel, keyValuesMap, false, true);

        // Step - 2
        stepDesc = context.getString(R.string.test_walking_description_step_1);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_walking_keyvalue_0_step_1));
        keyValuesMap.put(1, context.getString(R.string.test_walking_keyvalue_1_step_1));
        keyValuesMap.put(2, context.getString(R.string.test_walking_keyvalue_2_step_1));
        keyValuesMap.put(3, context.getString(R.string.test_walking_keyvalue_3_step_1));
        keyValuesMap.put(4, context.getString(R.string.test_walking_keyvalue_4_step_1));
        Step step2 = new Step(stepDesc, btnLabel, keyValuesMap, false, true);

        // Step - 3
        stepDesc = context.getString(R.string.test_walking_description_step_2);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_walking_keyvalue_0_step_2));
        keyValuesMap.put(1, context.getString(R.string.test_walking_keyvalue_1_step_2));
        keyValuesMap.put(2, context.getString(R.string.test_walking_keyvalue_2_step_2));
        keyValuesMap.put(3, context.getString(R.string.test_walking_keyvalue_3_step_2));
        keyValuesMap.put(4, context.getString(R.string.test_walking_keyvalue_4_step_2));
        Step step3 = new Step(stepDesc, btnLabel, keyValuesMap, false, true);

        // Step - 4
        stepDesc = context.getString(R.string.test_walking_description_step_3);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_walking_keyvalue_0_step_3));
        keyValuesMap.put(1, context.getString(R.string.test_walking_keyvalue_1_step_3));
        keyValuesMap.put(2, context.getString(R.string.test_walking_keyvalue_2_step_3));
        keyValuesMap.put(3, context.getString(R.string.test_walking_keyvalue_3_step_3));
        keyValuesMap.put(4, context.getString(R.string.test_walking_keyvalue_4_step_3));
        Step step4 = new Step(stepDesc, btnLabel, keyValuesMap, false, true);

        // Step - 5
        stepDesc = context.getString(R.string.test_walking_description_step_4);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_walking_keyvalue_0_step_4));
        keyValuesMap.put(1, context.getString(R.string.test_walking_keyvalue_1_step_4));
        keyValuesMap.put(2, context.getString(R.string.test_walking_keyvalue_2_step_4));
        keyValuesMap.put(3, context.getString(R.string.test_walking_keyvalue_3_step_4));
        keyValuesMap.put(4, context.getString(R.string.test_walking_keyvalue_4_step_4));
        Step step5 = new Step(stepDesc, btnLabel, keyValuesMap, false, true);

        // Step - 6
        stepDesc = context.getString(R.string.test_walking_description_step_5);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_walking_keyvalue_0_step_5));
        keyValuesMap.put(1, context.getString(R.string.test_walking_keyvalue_1_step_5));
        keyValuesMap.put(2, context.getString(R.string.test_walking_keyvalue_2_step_5));
        keyValuesMap.put(3, context.getString(R.string.test_walking_keyvalue_3_step_5));
        keyValuesMap.put(4, context.getString(R.string.test_walking_keyvalue_4_step_5));
        Step step6 = new Step(stepDesc, btnLabel, keyValuesMap, false, true);

        // Step - 7
        stepDesc = context.getString(R.string.test_walking_description_step_6);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_walking_keyvalue_0_step_6));
        keyValuesMap.put(1, context.getString(R.string.test_walking_keyvalue_1_step_6));
        keyValuesMap.put(2, context.getString(R.string.test_walking_keyvalue_2_step_6));
        keyValuesMap.put(3, context.getString(R.string.test_walking_keyvalue_3_step_6));
        keyValuesMap.put(4, context.getString(R.string.test_walking_keyvalue_4_step_6));
        Step step7 = new Step(stepDesc, btnLabel, keyValuesMap, false, true);

        // Step - 8
        stepDesc = context.getString(R.string.test_walking_description_step_7);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_walking_keyvalue_0_step_7));
        keyValuesMap.put(1, context.getString(R.string.test_walking_keyvalue_1_step_7));
        keyValuesMap.put(2, context.getString(R.string.test_walking_keyvalue_2_step_7));
        keyValuesMap.put(3, context.getString(R.string.test_walking_keyvalue_3_step_7));
        keyValuesMap.put(4, context.getString(R.string.test_walking_keyvalue_4_step_7));
        Step step8 = new Step(stepDesc, btnLabel, keyValuesMap, false, true);

        // Step - 9
        stepDesc = context.getString(R.string.test_walking_description_step_8);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_walking_keyvalue_0_step_8));
        keyValuesMap.put(1, context.getString(R.string.test_walking_keyvalue_1_step_8));
        keyValuesMap.put(2, context.getString(R.string.test_walking_keyvalue_2_step_8));
        keyValuesMap.put(3, context.getString(R.string.test_walking_keyvalue_3_step_8));
        keyValuesMap.put(4, context.getString(R.string.test_walking_keyvalue_4_step_8));
        Step step9 = new Step(stepDesc, btnLabel, keyValuesMap, false, true);

        // Step - 10
        stepDesc = context.getString(R.string.test_walking_description_step_9);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_walking_keyvalue_0_step_9));
        keyValuesMap.put(1, context.getString(R.string.test_walking_keyvalue_1_step_9));
        keyValuesMap.put(2, context.getString(R.string.test_walking_keyvalue_2_step_9));
        keyValuesMap.put(3, context.getString(R.string.test_walking_keyvalue_3_step_9));
        keyValuesMap.put(4, context.getString(R.string.test_walking_keyvalue_4_step_9));
        Step step10 = new Step(stepDesc, btnLabel, keyValuesMap, false, true);

        // Step - 11
        stepDesc = context.getString(R.string.test_walking_description_step_10);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_walking_keyvalue_0_step_10));
        keyValuesMap.put(1, context.getString(R.string.test_walking_keyvalue_1_step_10));
        keyValuesMap.put(2, context.getString(R.string.test_walking_keyvalue_2_step_10));
        keyValuesMap.put(3, context.getString(R.string.test_walking_keyvalue_3_step_10));
        keyValuesMap.put(4, context.getString(R.string.test_walking_keyvalue_4_step_10));
        Step step11 = new Step(stepDesc, btnLabel, keyValuesMap, false, true);

        // Step - 12
        stepDesc = context.getString(R.string.test_walking_description_step_11);
        // Only step 12 switches to the save label; steps 1 to 11 keep the "next" label read for
        // step 1.
        btnLabel = context.getString(R.string.save_test_label);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_walking_keyvalue_0_step_11));
        keyValuesMap.put(1, context.getString(R.string.test_walking_keyvalue_1_step_11));
        keyValuesMap.put(2, context.getString(R.string.test_walking_keyvalue_2_step_11));
        keyValuesMap.put(3, context.getString(R.string.test_walking_keyvalue_3_step_11));
        keyValuesMap.put(4, context.getString(R.string.test_walking_keyvalue_4_step_11));
        Step step12 = new Step(stepDesc, btnLabel, keyValuesMap, false, true);


        // Insertion order here is the navigation order: index 0 holds step1 and index 11 holds
        // step12, so getNumSteps returns 12 for this test.
        steps.add(step1);
        steps.add(step2);
        steps.add(step3);
        steps.add(step4);
        steps.add(step5);
        steps.add(step6);
        steps.add(step7);
        steps.add(step8);
        steps.add(step9);
        steps.add(step10);
        steps.add(step11);
        steps.add(step12);
    }

    /**
     * Builds three five-option steps followed by a final step offering an eleven-point scale from
     * key 0 to key 10.
     */
    private void initBladderSteps() {

        String stepDesc;
        Map<Integer, String> keyValuesMap;
        String btnLabel;

        // Step - 1
        stepDesc = context.getString(R.string.test_bladder_description_step_0);
        btnLabel = context.getString(R.string.test_next_label);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_bladder_keyvalue_0_step_0));
        keyValuesMap.put(1, context.getString(R.string.test_bladder_keyvalue_1_step_0));
        keyValuesMap.put(2, context.getString(R.string.test_bladder_keyvalue_2_step_0));
        keyValuesMap.put(3, context.getString(R.string.test_bladder_keyvalue_3_step_0));
        keyValuesMap.put(4, context.getString(R.string.test_bladder_keyvalue_4_step_0));

        // Same false and true flags as every walking step; the final bladder step uses the
        // three-argument constructor instead.
        Step step1 = new Step(stepDesc, btnLabel, keyValuesMap, false, true);

        // Step - 2
        stepDesc = context.getString(R.string.test_bladder_description_step_1);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_bladder_keyvalue_0_step_1));
        keyValuesMap.put(1, context.getString(R.string.test_bladder_keyvalue_1_step_1));
        keyValuesMap.put(2, context.getString(R.string.test_bladder_keyvalue_2_step_1));
        keyValuesMap.put(3, context.getString(R.string.test_bladder_keyvalue_3_step_1));
        keyValuesMap.put(4, context.getString(R.string.test_bladder_keyvalue_4_step_1));
        Step step2 = new Step(stepDesc, btnLabel, keyValuesMap, false, true);

        // Step - 3
        stepDesc = context.getString(R.string.test_bladder_description_step_2);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_bladder_keyvalue_0_step_2));
        keyValuesMap.put(1, context.getString(R.string.test_bladder_keyvalue_1_step_2));
        keyValuesMap.put(2, context.getString(R.string.test_bladder_keyvalue_2_step_2));
        keyValuesMap.put(3, context.getString(R.string.test_bladder_keyvalue_3_step_2));
        keyValuesMap.put(4, context.getString(R.string.test_bladder_keyvalue_4_step_2));
        Step step3 = new Step(stepDesc, btnLabel, keyValuesMap, false, true);

        // Step - 4
        stepDesc = context.getString(R.string.test_bladder_description_step_3);
        // Step 4 is the last one added, so it alone gets the save label.
        btnLabel = context.getString(R.string.save_test_label);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_bladder_keyvalue_0_step_3));
        // Keys 1 to 9 get no resource text; only keys 0 and 10 are given labels, yet all eleven
        // keys remain distinct entries in ascending insertion order.
        keyValuesMap.put(1, "");
        keyValuesMap.put(2, "");
        keyValuesMap.put(3, "");
        keyValuesMap.put(4, "");
        keyValuesMap.put(5, "");
        keyValuesMap.put(6, "");
        keyValuesMap.put(7, "");
        keyValuesMap.put(8, "");
        keyValuesMap.put(9, "");
        keyValuesMap.put(10, context.getString(R.string.test_bladder_keyvalue_10_step_3));
        Step step4 = new Step(stepDesc, btnLabel, keyValuesMap);

        steps.add(step1);
        steps.add(step2);
        steps.add(step3);
        steps.add(step4);
    }

    /**
     * Builds a single eleven-point step, keys 0 to 10, with the save label, so this test is
     * complete after one screen.
     */
    private void initSpasticityStep() {

        String stepDesc;
        Map<Integer, String> keyValuesMap;
        String btnLabel;

        // Step - 1
        stepDesc = context.getString(R.string.test_spasticity_description_step_0);
        btnLabel = context.getString(R.string.save_test_label);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_spasticity_keyvalue_0_step_0));
        // As in the other scale steps, only the two ends receive resource text; keys 1 to 9 stay
        // in the map so every point remains selectable in order.
        keyValuesMap.put(1, "");
        keyValuesMap.put(2, "");
        keyValuesMap.put(3, "");
        keyValuesMap.put(4, "");
        keyValuesMap.put(5, "");
        keyValuesMap.put(6, "");
        keyValuesMap.put(7, "");
        keyValuesMap.put(8, "");
        keyValuesMap.put(9, "");
        keyValuesMap.put(10, context.getString(R.string.test_spasticity_keyvalue_9_step_0));

        Step step1 = new Step(stepDesc, btnLabel, keyValuesMap);
        steps.add(step1);
    }

    /**
     * Same shape as the spasticity builder: one step, keys 0 to 10 with resource text only at the
     * ends, and the save label.
     */
    private void initPainStep() {

        String stepDesc;
        Map<Integer, String> keyValuesMap;
        String btnLabel;


        // Step - 1
        stepDesc = context.getString(R.string.test_pain_description_step_0);
        btnLabel = context.getString(R.string.save_test_label);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_pain_keyvalue_0_step_0));
        keyValuesMap.put(1, "");
        keyValuesMap.put(2, "");
        keyValuesMap.put(3, "");
        keyValuesMap.put(4, "");
        keyValuesMap.put(5, "");
        keyValuesMap.put(6, "");
        keyValuesMap.put(7, "");
        keyValuesMap.put(8, "");
        keyValuesMap.put(9, "");
        keyValuesMap.put(10, context.getString(R.string.test_pain_keyvalue_9_step_0));
        Step step1 = new Step(stepDesc, btnLabel, keyValuesMap);

        steps.add(step1);
    }

    /**
     * Same shape again: a single eleven-key step with the save label, so getNumSteps returns 1 and
     * hasNextStep is false from the start.
     */
    private void initSleepStep() {

        String stepDesc;
        Map<Integer, String> keyValuesMap;
        String btnLabel;

        // Step - 1
        stepDesc = context.getString(R.string.test_sleep_description_step_0);
        btnLabel = context.getString(R.string.save_test_label);
        keyValuesMap = new LinkedHashMap<>();
        keyValuesMap.put(0, context.getString(R.string.test_sleep_keyvalue_0_step_0));
        keyValuesMap.put(1, "");
        keyValuesMap.put(2, "");
        keyValuesMap.put(3, "");
        keyValuesMap.put(4, "");
        keyValuesMap.put(5, "");
        keyValuesMap.put(6, "");
        keyValuesMap.put(7, "");
        keyValuesMap.put(8, "");
        keyValuesMap.put(9, "");
        keyValuesMap.put(10, context.getString(R.string.test_sleep_keyvalue_9_step_0));

        Step step1 = new Step(stepDesc, btnLabel, keyValuesMap);
        steps.add(step1);
    }

    /**
     * Adds getValueSelected from every step regardless of currentStep, so calling it before the
     * last step still includes whatever unvisited steps report. Example: if the four bladder steps
     * report 1, 0, 2 and 7, the score is 10.
     */
    public int getScore() {
        int score = 0;
        for (Step step : steps) {
            score += step.getValueSelected();
        }
        return score;
    }

    /**
     * Returns 0 for a null or empty list and the list size otherwise; for example 12 for the
     * walking test and 1 for pain.
     */
    public int getNumSteps() {
        return (steps == null || steps.isEmpty()) ? 0 : steps.size();
    }

    public Step getCurrentStep() {
        // Returns null when steps is null or empty; otherwise currentStep must lie in 0 to size
        // minus 1, because List.get throws IndexOutOfBoundsException outside that range before the
        // null check can apply.
        return (steps == null || steps.isEmpty()) || steps.get(currentStep) == null ? null : steps.get(currentStep);
    }

    public boolean hasPreviousStep() {
        // True only from index 1 upward, so the first step never offers going back.
        return (steps != null && !steps.isEmpty()) && currentStep > 0;
    }

    public boolean hasNextStep() {
        // True while another index exists after currentStep. Example with four bladder steps: at
        // currentStep 2, 4 > 3 is true; at currentStep 3, 4 > 4 is false, which marks the last
        // step.
        return (steps != null && !steps.isEmpty()) && steps.size() > currentStep + 1;
    }

    public void previousStep() {
        // No lower bound check: calling this at index 0 sets currentStep to -1 and the next
        // getCurrentStep throws, so guard with hasPreviousStep.
        currentStep--;
    }

    public void nextStep() {
        // No upper bound check: calling it on the last step moves past the end, so guard with
        // hasNextStep.
        currentStep++;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    private void readFromParcel(Parcel in) {
        // Reads must happen in the same order writeToParcel writes: disease, then currentStep,
        // then the typed list of steps.
        this.disease = in.readInt();
        this.currentStep = in.readInt();
        // Step.CREATOR rebuilds each element into this.steps, which the field initializer has
        // already made an empty ArrayList.
        in.readTypedList(this.steps, Step.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match readFromParcel exactly; adding or moving a field here without
        // changing the reader shifts every later value.
        dest.writeInt(this.disease);
        dest.writeInt(this.currentStep);
        // Delegates each element to Step's own parcelling; context is never written, so it cannot
        // survive a round trip through a Parcel.
        dest.writeTypedList(this.steps);
    }
}
