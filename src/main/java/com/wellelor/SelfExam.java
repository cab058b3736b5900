/*
 * Holds one self-examination record: its ids, its date and nine step answers, on top of the sync
 * fields of SyncEntity. Steps one to four can also be read and written by the letters 'A' to 'D'.
 * getStringResult uses those letters to turn the first four answers into a row of coloured flags
 * for display.
 */
package com.wellelor;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.drmolescope.R;

public class SelfExam extends SyncEntity {
    private int id;
    private int patient_id;
    private int checkup_id;
    private String date;
    /**
     * Step answers; getStringResult counts 0 as no, 1 as not sure and 2 as yes.
     */
    private int step1;
    private int step2;
    private int step3;
    private int step4;
    private int step5;
    private int step6;
    private int step7;
    private int step8;
    private int step9;

    public SelfExam() {
    }

    public int getId() {
        return id;
    }

    public int getPatient_id() {
        return patient_id;
    }

    public int getCheckup_id() {
        return checkup_id;
    }

    public String getDate() {
        return date;
    }

    public int getStep1() {
        return step1;
    }

    public int getStep2() {
        return step2;
    }

    public int getStep3() {
        return step3;
    }

    public int getStep4() {
        return step4;
    }

    public int getStep5() {
        return step5;
    }

    public int getStep6() {
        return step6;
    }

    public int getStep7() {
        return step7;
    }

    public int getStep8() {
        return step8;
    }

    public int getStep9() {
        return step9;
    }

    /**
     * Maps 'A' to 'D' onto steps one to four; any other letter returns -1, so steps five to nine
     * cannot be read this way.
     */
    public int getStep(char step) {
        int result = -1;
        switch (step) {
            case 'A':
                result = step1;
                break;
            case 'B':
                result = step2;
                break;
            case 'C':
                result = step3;
                break;
            case 'D':
                result = step4;
                break;
        }
        return result;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPatient_id(int patient_id) {
        this.patient_id = patient_id;
    }

    public void setCheckup_id(int checkup_id) {
        this.checkup_id = checkup_id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStep1(int step1) {
        this.step1 = step1;
    }

    public void setStep2(int step2) {
        this.step2 = step2;
    }

    public void setStep3(int step3) {
        this.step3 = step3;
    }

    public void setStep4(int step4) {
        this.step4 = step4;
    }

    public void setStep5(int step5) {
        this.step5 = step5;
    }

    public void setStep6(int step6) {
        this.step6 = step6;
    }

    public void setStep7(int step7) {
        this.step7 = step7;
    }

    public void setStep8(int step8) {
        this.step8 = step8;
    }

    public void setStep9(int step9) {
        this.step9 = step9;
    }

    /**
     * Uses the same letter mapping as getStep; any other letter is ignored without error.
     */
    public void setStep(char step, int value) {
        switch (step) {
            case 'A':
                step1 = value;
                break;
            case 'B':
                step2 = value;
                break;
            case 'C':
                step3 = value;
                break;
            case 'D':
                step4 = value;
                break;
        }
    }

    /**
     * Returns the flag text repeated four times with its characters coloured by answer, or an
     * empty string when any answer read is outside 0 to 2.
     */
    public SpannableString getStringResult(Context context) {
        SpannableString result = new SpannableString("");

        String flag = context.getResources().getString(R.string.flag);
        SpannableString flags = new SpannableString(flag + flag + flag + flag);

        int noCount = 0, yesCount = 0, notSureCount = 0;
        char letter = 'A';
        // One step is read per character of flags, starting at 'A'; with a one-character flag this
        // reads steps A to D, and past 'D' getStep gives -1, which no counter takes.
        for (int i = 0; i < flags.length(); i++) {
            int thisStep = getStep(letter++);
            switch (thisStep) {
                case 0:
                    noCount++;
                    break;
                case 1:
                    notSureCount++;
                    break;
                case 2:
                    yesCount++;
                    break;
            }
        }
        // Every answer must be known, or the empty result is returned. Example: answers 0, 2, 1, 0
        // give no=2, notSure=1 and yes=1, so characters 0 and 1 get the no colour, 2 not sure and
        // 3 yes; colours follow the counts, not the step order.
        if (noCount + notSureCount + yesCount == flags.length()) {
            // colour the flags: no, then not sure, then yes
            flags.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_no)), 0, noCount, 0);
            flags.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_notSure)), noCount, noCount + notSureCount, 0);
            flags.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_yes)), noCount + notSureCount, yesCount + noCount + notSureCount, 0);
            result = flags;
        }
        return result;
    }
}
