/*
 * Turns server JSON into SubmissionPolicy objects. getPolicies finds the policies array inside the
 * response's object entry and passes each entry to getPolicy. getPolicy fills in, in order, the
 * bundle price chosen for the mole count, the coupons, the doctor and clinic, the legacy
 * questions, the questionnaire form and questions, and the consent form. getQuestionnaireData
 * flattens a sectioned form into one question list that the form sections also reference. The
 * setDoctorClinic overloads copy the clinic id and name onto a Doctor. JSON failures are swallowed
 * or logged rather than thrown, so callers can get partly filled objects.
 */
package com.wellelor;

import android.content.Context;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SyncEntity, which supplies the setSsid used in getPolicy to store the policy's server
 * id.
 */
public class SubmissionPolicy extends SyncEntity {

    private Coupon[] coupons;
    private Coupon coupon;
    /**
     * Holds the single bundle that getPolicy chose for the mole count; it is left unset when no
     * bundle clause fits.
     */
    private BundlePrice bundle_price;
    /**
     * Holds either the legacy questions or, when a questionnaire object is present, the
     * questionnaire's fields, which replace them.
     */
    private Question[] questions;
    private Doctor doctor;
    private Form form;
    /**
     * Set only when the policy JSON has a non-empty consent form object. Its accessors are
     * package-private, unlike the rest.
     */
    private ConsentForm consentForm;

    public Coupon[] getCoupons() {
        return coupons;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public BundlePrice getBundle_price() {
        return bundle_price;
    }

    public Question[] getQuestions() {
        return questions;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public Form getForm() {
        return form;
    }

    public void setCoupons(Coupon[] coupons) {
        this.coupons = coupons;
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }

    public void setBundle_price(BundlePrice price) {
        this.bundle_price = price;
    }

    public void setQuestions(Question[] questions) {
        this.questions = questions;
    }

    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    ConsentForm getConsentForm() {
        return consentForm;
    }

    void setConsentForm(ConsentForm form) {
        this.consentForm = form;
    }

    public SubmissionPolicy() {

    }

    /**
     * Returns an empty array rather than null when the object entry is missing or the policies
     * array is absent or empty. If a JSONException occurs partway through the loop, later slots
     * stay null.
     */
    public static SubmissionPolicy[] getPolicies(final Context context, JSONObject jsonResults, int moleCount) {
        SubmissionPolicy[] policies= new SubmissionPolicy[0];

        try {
            // getJSONObject throws when the key is missing or is not an object, which jumps to the
            // catch and returns the empty array.
            JSONObject object = jsonResults.getJSONObject(context.getString(R.string.object));
            JSONArray jsonPolicies = object.optJSONArray(context.getString(R.string.policies));
            if (jsonPolicies != null && jsonPolicies.length() > 0) {
                policies = new SubmissionPolicy[jsonPolicies.length()];
                for (int i = 0; i < jsonPolicies.length(); i++) {
                    policies[i] = getPolicy(context, jsonPolicies.getJSONObject(i), moleCount);
                }
            }
        } catch (JSONException e) {

        }
        return policies;
    }

    /**
     * Builds one policy from a policy object; the moleCount argument is used only to choose the
     * bundle price. The policy is created before anything can throw, so the result is non-null
     * even when parsing stops early.
     */
    public static SubmissionPolicy getPolicy(final Context context, JSONObject jsonPolicy, int moleCount) {
        SubmissionPolicy policy = null;

        try {
            policy = new SubmissionPolicy();
            policy.setSsid(jsonPolicy.optInt(context.getString(R.string.ssid)));

            // Pick the largest bundle that still fits the number of moles
            JSONArray prices = jsonPolicy.optJSONArray(context.getString(R.string.bundle_prices));
            if (prices != null) {
                // max starts at 0 and the comparison is strict, so a clause whose number_of_moles
                // is 0 or missing is never chosen, and on a tie the first clause wins. For
                // example, with moleCount 3 and clauses 1, 5, 2: clause 1 is chosen, 5 is skipped
                // because it exceeds 3, and then 2 replaces 1, giving a bundle of 2.
                int max = 0;
                // A non-object entry ends the scan early, but any bundle already chosen stays on
                // the policy.
                try {
                    for (int i = 0; i < prices.length(); i ++) {
                        JSONObject jsonPriceClause = prices.getJSONObject(i);
                        int number_of_moles = jsonPriceClause.optInt(context.getString(R.string.number_of_moles));
                        if ((moleCount >= number_of_moles) && (number_of_moles > max)) {
                            max = number_of_moles;
                            BundlePrice price = new BundlePrice();
                            price.setNumber_of_moles(number_of_moles);
                            price.setSsid(jsonPriceClause.optInt(context.getString(R.string.ssid)));
                            price.setCurrency(jsonPriceClause.optString(context.getString(R.string.currency)));
                            // A missing price defaults to 1.0, not 0.
                            price.setPrice((float) jsonPriceClause.optDouble(context.getString(R.string.price), 1.0));
                            policy.setBundle_price(price);
                        }
                    }
                } catch (JSONException e) {

                }
            }

            // Every array slot gets a Coupon, even when its entry fails to parse. A bad entry
            // leaves a Coupon with only the fields set before the failure.
            JSONArray jsonCoupons = jsonPolicy.optJSONArray(context.getString(R.string.coupons));
            if (jsonCoupons != null && jsonCoupons.length() > 0) {
                Coupon[] coupons = new Coupon[jsonCoupons.length()];
                for (int i=0; i < jsonCoupons.length(); i ++) {
                    Coupon coupon = new Coupon();
                    try {
                        JSONObject jsonCoupon = jsonCoupons.getJSONObject(i);
                        coupon.setSsid(jsonCoupon.optInt(context.getString(R.string.ssid)));
                        coupon.setCode(jsonCoupon.optString(context.getString(R.string.code), ""));
                        coupon.setDiscount_percent((float) jsonCoupon.optDouble(context.getString(R.string.discount_percent),
                                0.0));
                    } catch (JSONException e) {

                    }
                    coupons[i] = coupon;
                }
                policy.setCoupons(coupons);
            }

            // A Doctor is always attached, even when the JSON has no doctor. User and doctor
            // details are copied only when is_deleted is absent or its string form equals "false";
            // otherwise only the clinic fields below can be filled.
            Doctor doctor = new Doctor();
            JSONObject jsonDoc = jsonPolicy.optJSONObject(context.getString(R.string.doctor));
            if (jsonDoc != null) {
                if (!jsonDoc.has(context.getString(R.string.is_deleted)) ||
                        jsonDoc.getString(context.getString(R.string.is_deleted)).equals("false") ){
                    GetUserTask task = new GetUserTask(context);
                    task.getUserInfo(doctor, jsonDoc);
                    task.getDoctorInfo(doctor, jsonDoc);
                }
            }
            // The clinic comes from the policy object itself, not the doctor object, so it is
            // applied whether or not the doctor is marked deleted.
            setDoctorClinic(context, doctor, jsonPolicy);
            policy.setDoctor(doctor);

            JSONArray jsonQuestions = jsonPolicy.optJSONArray(context.getString(R.string.questions));
            if (jsonQuestions != null && jsonQuestions.length() > 0) {
                Question[] questions = new Question[jsonQuestions.length()];
                for (int i=0; i < jsonQuestions.length(); i++) {
                    Question question = new Question();
                    try {
                        JSONObject jsonQuestion = jsonQuestions.getJSONObject(i);
                        question.setSsid(jsonQuestion.optInt(context.getString(R.string.ssid)));
                        question.setIs_mandatory(jsonQuestion.optBoolean(context.getString(R.string.question_is_mandatory)));
                        question.setType(jsonQuestion.optInt(context.getString(R.string.question_type)));
                        // A type of 3 in this legacy array is stored as 4. Questionnaire fields
                        // parsed in getQuestionnaireData keep their type unchanged.
                        if (question.getType() == 3) {
                            question.setType(4);
                        }
                        question.setDescription(jsonQuestion.optString(context.getString(R.string.description)));
                        JSONArray jsonChoices = jsonQuestion.optJSONArray(context.getString(R.string.question_choices));
                        // When a question has no choices array, it gets an empty array rather than
                        // null.
                        int choiceCount = jsonChoices != null ? jsonChoices.length() : 0;
                        String[] choices = new String[choiceCount];
                        for (int j=0; j < choiceCount; j++) {
                            choices[j] = jsonChoices.optString(j);
                        }
                        question.setChoices(choices);
                        question.setAnswer("");
                    } catch (JSONException e) {

                    }
                    questions[i] = question;
                }
                policy.setQuestions(questions);
            }

            // Must run after the question parsing above, because setQuestions here replaces that
            // list with the questionnaire questions whenever the questionnaire data holds any.
            QuestionnaireData data = getQuestionnaireData(context, jsonPolicy.optJSONObject(context.getString(R.string.questionnaire)));
            policy.setForm(data.getForm());
            // getQuestionnaireData sets a non-null array whenever the questionnaire object exists,
            // even one with zero fields. In that case the legacy questions parsed above are
            // dropped.
            if (data.getQuestions() != null) {
                policy.setQuestions(data.getQuestions());
            }

            JSONObject jsonConsentForm = jsonPolicy.optJSONObject(context.getString(R.string.consent_form_key));
            if (jsonConsentForm != null && jsonConsentForm.length() > 0) {
                policy.setConsentForm(ConsentForm.getConsentForm(context, jsonConsentForm));
            }
        } catch (JSONException e) {
            // A JSONException that reaches here skips all remaining steps, but the policy with
            // whatever was set so far is still returned.
            String message = e.getMessage();
            ParseUtils.log(context, e, SubmissionPolicy.class, "caught JSONException at getPolicy in SubmissionPolicy. Exception message: " + message,
                    -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }
        return policy;
    }

    /**
     * Walks sections and then fields, building FormSection objects and one flat question list. The
     * same Question instances are placed both in their section and in the flat list.
     */
    public static QuestionnaireData getQuestionnaireData(final Context context, JSONObject jsonForm) {
        QuestionnaireData data = new QuestionnaireData();
        // With no questionnaire object, nothing is set on the returned data, so getPolicy keeps
        // its legacy questions.
        if (jsonForm == null) {
            return data;
        }
        Form form = new Form();
        form.setId(jsonForm.optInt(context.getString(R.string.id)));
        form.setSlug(jsonForm.optString(context.getString(R.string.slug)));

        // allQuestions gathers fields across all sections in JSON order, ignoring each field's
        // order value.
        List<Question> allQuestions = new ArrayList<>();
        List<FormSection> sections = new ArrayList<>();
        JSONArray jsonSections = jsonForm.optJSONArray(context.getString(R.string.sections));
        if (jsonSections != null) {
            for (int i = 0; i < jsonSections.length(); i++) {
                try {
                    JSONObject jsonSection = jsonSections.getJSONObject(i);
                    FormSection section = new FormSection();
                    section.setId(jsonSection.optInt(context.getString(R.string.id)));
                    section.setUuid(jsonSection.optString(context.getString(R.string.form_uuid)));
                    section.setTitle(jsonSection.optString(context.getString(R.string.title)));
                    section.setOrder(jsonSection.optInt(context.getString(R.string.order)));

                    JSONArray jsonFields = jsonSection.optJSONArray(context.getString(R.string.fields));
                    // A section without a fields array is skipped and never added to the sections
                    // list.
                    if (jsonFields == null) {
                        continue;
                    }
                    List<Question> questions = new ArrayList<>();
                    for (int f = 0; f < jsonFields.length(); f++) {
                        try {
                            JSONObject jsonField = jsonFields.getJSONObject(f);
                            Question question = new Question();
                            question.setSsid(jsonField.optInt(context.getString(R.string.id)));
                            question.setUuid(jsonField.optString(context.getString(R.string.form_uuid)));
                            question.setIs_mandatory(jsonField.optBoolean(context.getString(R.string.is_required)));
                            question.setType(jsonField.optInt(context.getString(R.string.type)));
                            question.setDescription(jsonField.optString(context.getString(R.string.title)));
                            question.setAllows_other(jsonField.optBoolean(context.getString(R.string.allows_other)));
                            JSONArray jsonChoices = jsonField.optJSONArray(context.getString(R.string.field_options));
                            if (jsonChoices != null) {
                                List<FormOption> options = new ArrayList<>();
                                // One extra slot is reserved when allows_other is set. For
                                // example, three options plus allows_other gives a length of 4:
                                // indices 0 to 2 hold the option values and index 3 holds the
                                // "other" label.
                                String[] choices = new String[jsonChoices.length() + (question.getAllows_other() ? 1 : 0)];
                                for (int j = 0; j < jsonChoices.length(); j++) {
                                    // A non-object option throws here, and the whole field is
                                    // dropped by the catch for that field.
                                    JSONObject jsonChoice = jsonChoices.getJSONObject(j);
                                    FormOption option = new FormOption();
                                    option.setId(jsonChoice.optInt(context.getString(R.string.id)));
                                    option.setValue(jsonChoice.optString(context.getString(R.string.value)));
                                    option.setOrder(jsonChoice.optInt(context.getString(R.string.order)));
                                    options.add(option);
                                    choices[j] = option.getValue();
                                }
                                if (question.getAllows_other()) {
                                    FormOption other = new FormOption();
                                    // The id -1 marks the added "other" option, since it does not
                                    // come from the server's option list.
                                    other.setId(-1);
                                    other.setValue(context.getString(R.string.form_other));
                                    options.add(other);
                                    choices[choices.length - 1] = other.getValue();
                                }
                                question.setChoices(choices);
                                question.setField_options(options);
                            }
                            question.setAnswer("");
                            question.setOrder(jsonField.optInt(context.getString(R.string.order)));

                            // A dependency records the field and section, by id and by uuid, and
                            // the value and rule that control the question. Questions without one
                            // keep whatever Question defaults to.
                            JSONObject jsonDependency = jsonField.optJSONObject(context.getString(R.string.dependency));
                            if (jsonDependency != null) {
                                FormDependency dependency = new FormDependency();

                                dependency.setField_id(jsonDependency.optInt(context.getString(R.string.field_id)));
                                dependency.setField_uuid(jsonDependency.optString(context.getString(R.string.field_uuid)));

                                dependency.setSection_id(jsonDependency.optInt(context.getString(R.string.section_id)));
                                dependency.setSection_uuid(jsonDependency.optString(context.getString(R.string.section_uuid)));

                                dependency.setValue(jsonDependency.optString(context.getString(R.string.value)));
                                dependency.setRule(jsonDependency.optInt(context.getString(R.string.rule)));

                                question.setDependency(dependency);
                            }

                            allQuestions.add(question);
                            questions.add(question);
                        } catch (JSONException e) {
                            String message = e.getMessage();
                            ParseUtils.log(context, e, SubmissionPolicy.class, "caught JSONException at getPolicy in SubmissionPolicy. Exception message: " + message,
                                    -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                        }
                    }
                    section.setFields(questions);
                    sections.add(section);
                } catch (JSONException e) {
                    String message = e.getMessage();
                    ParseUtils.log(context, e, SubmissionPolicy.class, "caught JSONException at getPolicy in SubmissionPolicy. Exception message: " + message,
                            -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                }
            }
            // Form and questions are attached only when a sections array exists. Otherwise the
            // returned data carries neither, and getPolicy leaves its legacy questions in place.
            form.setSections(sections);
            data.setForm(form);
            data.setQuestions(allQuestions.toArray(new Question[allQuestions.size()]));
        }
        return data;
    }

    /**
     * Overwrites the doctor's account id and clinic name from the clinic object, if present. Any
     * exception is caught and logged along with the full policy text.
     */
    public static void setDoctorClinic(final Context context, Doctor doc, JSONObject jsonPolicy)
    {
        try
        {
            JSONObject jsonClinic = jsonPolicy.optJSONObject(context.getString(R.string.clinic));
            if (jsonClinic != null) {
                doc.setAccount_id(jsonClinic.optInt(context.getString(R.string.id)));
                doc.setClinic(jsonClinic.optString(context.getString(R.string.name)));
            }
        }
        catch (Exception e)
        {
            String message = e.getMessage();
            ParseUtils.log(context, e, SubmissionPolicy.class, "Exception in setDoctorClinic " + message,
                    "", ParseUtils.ActionType.none, jsonPolicy.toString(), "");
        }
    }

    //Set doctor clinic from policy
    public static void setDoctorClinic(final Context context, Doctor doc)
    {
        // This overload reads the clinic from the JSON policy text stored on the doctor. With no
        // doctor or no stored text, it does nothing.
        if (doc == null) {
            return;
        }
        String policy = doc.getPolicy();
        if (policy == null) {
            return;
        }

        try
        {
            // Text that is not a valid JSON object throws here; the error is logged and the doctor
            // is left unchanged.
            JSONObject jsonCoupons = new JSONObject(policy);
            setDoctorClinic(context, doc, jsonCoupons);
        }
        catch (Exception e)
        {
            String message = e.getMessage();
            ParseUtils.log(context, e, SubmissionPolicy.class, "Exception in setDoctorClinic " + message,
                    "", ParseUtils.ActionType.none, policy, "");
        }
    }
}
