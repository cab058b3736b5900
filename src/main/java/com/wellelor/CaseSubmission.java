/*
 * Builds a case-submission record from a server policy object and turns it back into JSON. The
 * record holds a price bundle chosen by mole count, coupons, a doctor with clinic data, questions,
 * a sectioned questionnaire, an optional consent and intake form, and payment and policy flags.
 * parsePolicies reads the wrapper's object entry and calls parsePolicy for each array element.
 * parsePolicy calls parseQuestionnaire for the questionnaire and intake form and applyClinic for
 * the clinic, and applyClinic passes the clinic object to applyClinicLocation. JSONExceptions are
 * caught rather than thrown, so callers receive partly filled objects, and toJson serializes a
 * record with Gson, trimming the form for the skin app.
 */
package com.wellelor;

import android.content.Context;

import com.drmolescope.R;
import com.google.gson.Gson;
import com.wellelor.UserProfile.UserRole;
import com.wellelor.AppLogger.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gson writes every field under its Java name, so renaming a field changes the keys toJson emits.
 * The skin-app rewrite in toJson finds the form and questions entries through resource strings,
 * which have to keep matching those names.
 */
public class CaseSubmission extends SyncedRecord {
    /**
     * Filled by parsePolicy with one MeasurementEntry per coupons entry, stays null when that
     * array is missing or empty.
     */
    private MeasurementEntry[] coupons;
    /**
     * Set only through setCoupon; none of the parse methods here touch it.
     */
    private MeasurementEntry coupon;
    /**
     * Price bundle picked in parsePolicy. The ViewState carries the bundle's minimum mole count as
     * count, its id as index, its currency as title and its price as zoom.
     */
    private ViewState bundle_price;
    /**
     * When parsePolicy gets past coupon parsing it sets a Doctor here, even if the response has no
     * usable doctor object.
     */
    private Doctor doctor;
    /**
     * Questionnaire built by parseQuestionnaire, null when the questionnaire object or its
     * sections array is missing.
     */
    private QuestionSet form;
    private boolean isGovernmentIdRequired;
    private boolean hasPaymentMethodCreditCard;
    private boolean hasPaymentMethodInsurance;
    /**
     * Raw policy_type integer, 0 when the key is absent.
     */
    private int policyType;
    /**
     * Holds either the flat questions array or, when a questionnaire parses, every questionnaire
     * field across all sections in JSON order.
     */
    private Question[] questions;
    /**
     * Separate questionnaire for patient intake; it is null when the intake object has no sections
     * array.
     */
    private QuestionSet intakeForm;

    private ConsentForm consentForm;
    /**
     * Not read from each policy object but copied onto every parsed policy from the wrapper by
     * parsePolicies.
     */
    private boolean isClinicWideSubmission;

    public QuestionSet getForm() {
        return form;
    }

    public QuestionSet getIntakeForm() {
        return intakeForm;
    }

    public boolean isGovernmentIdRequired() {
        return isGovernmentIdRequired;
    }

    public int getPolicyType() {
        return policyType;
    }

    public Question[] getQuestions() {
        return questions;
    }

    public boolean hasPaymentMethodCreditCard() {
        return hasPaymentMethodCreditCard;
    }

    public boolean hasPaymentMethodInsurance() {
        return hasPaymentMethodInsurance;
    }

    public boolean isClinicWideSubmission() {
        return isClinicWideSubmission;
    }

    public void setBundlePrice(ViewState bundlePrice) {
        this.bundle_price = bundlePrice;
    }

    public void setClinicWideSubmission(boolean clinicWideSubmission) {
        isClinicWideSubmission = clinicWideSubmission;
    }

    /**
     * Package-private, like getConsentForm, so only code in this package sets or reads the consent
     * form.
     */
    void setConsentForm(ConsentForm consentForm) {
        this.consentForm = consentForm;
    }
    public void setCoupon(MeasurementEntry coupon) {
        this.coupon = coupon;
    }

    public void setCoupons(MeasurementEntry[] coupons) {
        this.coupons = coupons;
    }
    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }
    public void setForm(QuestionSet form) {
        this.form = form;
    }
    public void setIntakeForm(QuestionSet intakeForm) {
        this.intakeForm = intakeForm;
    }
    public void setGovernmentIdRequired(boolean governmentIdRequired) {
        isGovernmentIdRequired = governmentIdRequired;
    }
    public void setPaymentMethodCreditCard(boolean paymentMethodCreditCard) {
        this.hasPaymentMethodCreditCard = paymentMethodCreditCard;
    }
    public void setPaymentMethodInsurance(boolean paymentMethodInsurance) {
        this.hasPaymentMethodInsurance = paymentMethodInsurance;
    }
    public void setPolicyType(int policyType) {
        this.policyType = policyType;
    }
    public void setQuestions(Question[] questions) {
        this.questions = questions;
    }
    /**
     * Returns the Gson JSON of this record. For the skin app, with a context given, the output
     * drops the questions entry and replaces the form's sections with one section holding only the
     * first field of the first section. For example, two sections of three fields each become one
     * section with one field.
     */
    public String toJson(Context context) {
        try {
            String json = new Gson().toJson(this);
            // Any exception during the rewrite falls back to the untouched Gson output through the
            // inner catch.
            if (context != null && WelleLorApplication.isSkinApp()) try {
                JSONObject policyJson = new JSONObject(json);
                policyJson.remove(context.getString(R.string.questions));
                JSONObject formJson = policyJson.optJSONObject(context.getString(R.string.form));
                // A missing form, sections array or fields array returns the plain output, so the
                // questions entry is only dropped when the whole rewrite completes.
                if (formJson == null) return json;
                JSONArray sections = new JSONArray();
                JSONObject section = new JSONObject();
                JSONArray fields = new JSONArray();
                JSONArray sectionArray = formJson.optJSONArray(context.getString(R.string.sections));
                if(sectionArray == null) return json;
                // An empty sections array gives null here; the exception that follows is caught
                // and the plain output returned.
                JSONObject insurerSection = sectionArray.optJSONObject(0);
                JSONArray insurerFields = insurerSection.optJSONArray(context.getString(R.string.fields));
                if (insurerFields == null) return json;
                JSONObject insurerField = insurerFields.optJSONObject(0);
                fields.put(insurerField);
                section.put(context.getString(R.string.fields), fields);
                sections.put(section);
                // The new section holds only the fields key, so the original section's other keys
                // are not carried over.
                formJson.put(context.getString(R.string.sections), sections);
                policyJson.put(context.getString(R.string.form), formJson);
                AppLogger.logInfo(context, String.format("Replaced form %s", formJson.toString()));
                return policyJson.toString();
            }
            catch (Exception ex) {return json;}

            // Reached when no context is given or the app is not the skin app.
            return json;
        }
        catch (Exception ex) {
            // A Gson failure yields an empty string, never null.
            return "";
        }
    }
    public ViewState getBundlePrice() {
        return bundle_price;
    }
    ConsentForm getConsentForm() { return consentForm; }
    public MeasurementEntry getCoupon() {
        return coupon;
    }
    public MeasurementEntry[] getCoupons() {
        return coupons;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    // region CaseSubmission parsing

    public static CaseSubmission[] parsePolicies(final Context context, final JSONObject item,
                                                 int moleCount) {
        // Starts as an empty array, so callers get a non-null result when the object entry or the
        // policies array is missing.
        CaseSubmission[] policies = new CaseSubmission[0];

        try {
            // getJSONObject throws when the object entry is missing, and the catch below then
            // returns the empty array.
            final JSONObject policiesObject = item.getJSONObject(context.getString(R.string.object));
            final boolean isClinicWideSubmission = policiesObject
                    .optBoolean(context.getString(R.string.is_clinic_wide_submission));

            final JSONArray policiesArray =
                    policiesObject.optJSONArray(context.getString(R.string.policies));

            if (policiesArray != null && policiesArray.length() > 0) {
                policies = new CaseSubmission[policiesArray.length()];

                for (int index = 0; index < policiesArray.length(); index++) {
                    // Each element is parsed on its own with the same moleCount. If one element is
                    // not a JSON object, the loop stops and that slot and all later slots stay
                    // null.
                    final CaseSubmission next =
                            parsePolicy(context, policiesArray.getJSONObject(index), moleCount);
                    // The wrapper's clinic-wide flag replaces whatever value parsePolicy left on
                    // each policy.
                    next.setClinicWideSubmission(isClinicWideSubmission);

                    policies[index] = next;
                }
            }
        } catch (JSONException ignored) { }

        return policies;
    }

    /**
     * Builds one record from a policy object. moleCount only affects which price bundle is chosen;
     * every other part is read independently, and missing keys fall back to org.json defaults.
     */
    @SuppressWarnings("CyclomaticComplexity")
    public static CaseSubmission parsePolicy(final Context context, final JSONObject object,
                                              final int moleCount) {
        // Stays null only if constructing the record fails. After that, a JSONException anywhere
        // below returns the record with the fields set so far.
        CaseSubmission policy = null;

        try {
            policy = new CaseSubmission();

            // ssid is tried before id, and the first key with a non-null value wins; the same
            // order is reused for bundle ids.
            final String[] idKeys = new String[] { context.getString(R.string.ssid), context.getString(R.string.id) };

            for (final String key : idKeys) {
                if (!object.isNull(key)) {
                    policy.setSsid(object.optInt(key));
                    break;
                }
            }

            // bundle_prices is preferred over price_bundles. The first non-null key is used even
            // if it holds no array, in which case optJSONArray gives null and no bundle is set.
            final String[] pricingKeys = new String[] { context.getString(R.string.bundle_prices),
                    context.getString(R.string.price_bundles) };
            JSONArray bundlePricesArray = null;

            for (final String key : pricingKeys) {
                if (!object.isNull(key)) {
                    bundlePricesArray = object.optJSONArray(key);
                    break;
                }
            }

            if (bundlePricesArray != null) {
                int highestMoles = 0; // minimum moles for current price bundle
                JSONObject jsonBundlePrices;

                try {
                    // A non-object entry throws and ends the scan, keeping the best bundle found
                    // before it.
                    for (int index = 0; index < bundlePricesArray.length(); index++) {
                        jsonBundlePrices = bundlePricesArray.getJSONObject(index);
                        // available_for defaults to 1, so bundles without it are shown to every
                        // role; only 0 hides a bundle, and only from doctors.
                        int availabilityValue = jsonBundlePrices
                                .optInt(context.getString(R.string.available_for), 1);
                        if (LoginActivity.getUserRole() == UserRole.DOCTOR
                                && availabilityValue == 0) // doctor can't see this bundle
                            continue;

                        int minimum =
                                jsonBundlePrices.optInt(context.getString(R.string.number_of_moles));
                        // A later bundle replaces the kept one only with a strictly larger minimum
                        // not above moleCount, so on ties the first wins and a minimum of 0 is
                        // never chosen. For moleCount 5 and minimums 1, 3, 6: bundle 1 is set,
                        // then replaced by 3, and 6 is skipped.
                        if (moleCount >= minimum && minimum > highestMoles) {
                            highestMoles = minimum;
                            ViewState bundle = new ViewState();
                            bundle.setCount(minimum);

                            for (String key : idKeys) {
                                if (!jsonBundlePrices.isNull(key)) {
                                    bundle.setIndex(jsonBundlePrices.optInt(key));
                                    break;
                                }
                            }

                            bundle.setTitle(
                                    jsonBundlePrices.optString(context.getString(R.string.currency)));
                            // The price defaults to 1 when missing and is narrowed to float.
                            bundle.setZoom((float) jsonBundlePrices.optDouble(
                                    context.getString(R.string.price), 1));

                            policy.setBundlePrice(bundle);
                        }
                    }
                } catch (JSONException ignored) { }
            }

            final JSONArray couponsArray =
                    object.optJSONArray(context.getString(R.string.coupons));
            if (couponsArray != null && couponsArray.length() > 0) {
                final MeasurementEntry[] coupons = new MeasurementEntry[couponsArray.length()];

                for (int index = 0; index < couponsArray.length(); index++) {
                    final MeasurementEntry info = new MeasurementEntry();
                    // A malformed entry still fills its slot, with a MeasurementEntry holding default
                    // values. The coupons array never has null slots.
                    try {
                        final JSONObject entry = couponsArray.getJSONObject(index);

                        // Missing ssid, code and discount_percent become 0, "" and 0.0.
                        info.setCount(entry.optInt(context.getString(R.string.ssid)));
                        info.setLabel(
                                entry.optString(context.getString(R.string.code), ""));
                        info.setWeight(
                                (float) entry.optDouble(context.getString(R.string.discount_percent),
                                        0.0));
                    } catch (JSONException ignored) { }

                    coupons[index] = info;
                }

                policy.setCoupons(coupons);
            }

            // A fresh Doctor is created in every case, so a missing or deleted doctor still leaves
            // a non-null Doctor that can receive clinic data.
            final Doctor doctor = new Doctor();
            final JSONObject doctorJson = object.optJSONObject(context.getString(R.string.doctor));

            // Doctor fields are filled only when the doctor object exists and is_deleted is absent
            // or reads as the string false. Any other is_deleted value leaves the Doctor empty
            // apart from clinic data.
            if (doctorJson != null &&
                    (!doctorJson.has(context.getString(R.string.is_deleted))
                            || doctorJson.getString(context.getString(R.string.is_deleted)).equals("false"))) {
                final GroupSyncTask syncTask =
                        new GroupSyncTask(context);
                syncTask.populateUserFields(doctor, doctorJson);
                syncTask.populateDoctor(doctor, doctorJson);
            }

            // Overwrites the doctor's clinic id and name whenever a clinic object is present. This
            // runs after the doctor fields are filled from the doctor JSON.
            applyClinic(context, doctor, object);
            policy.setDoctor(doctor);

            final JSONArray questionsArray =
                    object.optJSONArray(context.getString(R.string.questions));

            if (questionsArray != null && questionsArray.length() > 0) {
                final Question[] questions = new Question[questionsArray.length()];

                for (int index = 0; index < questionsArray.length(); index++) {
                    final Question question = new Question();

                    try {
                        final JSONObject questionJson = questionsArray.getJSONObject(index);
                        // In this flat format the ssid becomes the index, the mandatory flag is
                        // stored through setAnswered and the description through setAnswer. The
                        // questionnaire format fills the same setters from other keys.
                        question.setIndex(questionJson.optInt(context.getString(R.string.ssid)));;
                        question.setAnswered(
                                questionJson.optBoolean(context.getString(R.string.question_is_mandatory)));

                        question.setType(questionJson.optInt(context.getString(R.string.question_type)));

                        // Type 3 is stored as 4, so both read back as 4.
                        if (question.getType() == 3) question.setType(4);

                        final String questionText = questionJson.optString(context.getString(R.string.description));
                        question.setAnswer(questionText);

                        final JSONArray choicesArray =
                                questionJson.optJSONArray(context.getString(R.string.question_choices));
                        // Choices stay unset when the array is missing; optString turns non-string
                        // entries into strings.
                        if (choicesArray != null) {
                        final String[] choices = new String[choicesArray.length()];

                        for (int choicesIndex =0; choicesIndex<choicesArray.length(); choicesIndex++)
                        {
                            choices[choicesIndex] = choicesArray.optString(choicesIndex);
                        }
                        question.setChoices(choices);
                        }

                        question.setSelectedValue("");
                    } catch (JSONException ignored) { }

                    // Unlike questionnaire fields, a question whose entry is not a JSON object is
                    // still stored, with default values.
                    questions[index] = question;
                }

                policy.setQuestions(questions);
            }

            // parseQuestionnaire accepts null and returns an empty holder for it. A missing
            // questionnaire therefore sets form to null and keeps the flat questions.
            final ExportableHolder questionnaire = parseQuestionnaire(context,
                    object.optJSONObject(context.getString(R.string.questionnaire)));

            policy.setForm(questionnaire.getSource());
            // Runs after the questions array above, so a parsed questionnaire replaces anything set
            // there.
            if (questionnaire.getItems() != null) policy.setQuestions(questionnaire.getItems());

            final JSONObject consentFormJson =
                    object.optJSONObject(context.getString(R.string.consent_form_key));

            // An empty consent object is treated as absent.
            if (consentFormJson != null && consentFormJson.length() > 0) {
                final ConsentForm consentForm = ConsentForm.fromJson(context, consentFormJson);
                policy.setConsentForm(consentForm);
            }

            final JSONObject intakeJson = object.optJSONObject(
                    context.getString(R.string.patient_intake_form));
            final boolean isIntakeFormRequired =
                    object.optBoolean(context.getString(R.string.patient_intake_form_required));

            // When any condition fails, intakeForm keeps its earlier value. Otherwise it may still
            // end up null if the intake object has no sections array.
            if (intakeJson != null && intakeJson.length() > 0
                    && isIntakeFormRequired && !WelleLorApplication.isDermTech()) {
                policy.setIntakeForm(
                        parseQuestionnaire(context, intakeJson).getSource());
            }

            final JSONArray paymentMethods = object.optJSONArray(context.getString(R.string.payment_methods));

            if (paymentMethods != null && paymentMethods.length() > 0) {
                for (int index = 0; index < paymentMethods.length(); index++) {
                    final JSONObject method = paymentMethods.optJSONObject(index);

                    // Only active methods count, and the flags are only ever set to true here. One
                    // active entry with a matching id enables that method, whatever the order or
                    // duplicates.
                    if (method.optBoolean(context.getString(R.string.payment_active))) {
                        final String methodId = method.optString(context.getString(R.string.id));

                        if (methodId.equals(context.getString(R.string.payment_method_credit_card)))
                            policy.setPaymentMethodCreditCard(true);
                        else if (methodId.equals(context.getString(R.string.payment_method_insurance)))
                            policy.setPaymentMethodInsurance(true);
                    }
                }
            }
            // Read last, so a JSONException earlier in the method skips these and leaves 0 and
            // false.
            policy.setPolicyType(object.optInt(context.getString(R.string.policy_type)));
            policy.setGovernmentIdRequired(
                    object.optBoolean(context.getString(R.string.is_government_id_required)));
        } catch (JSONException ex) {
            String exceptionMessage = ex.getMessage();
            AppLogger.logWarning(context, ex, CaseSubmission.class,
                    "caught JSONException at getPolicy in CaseSubmission. Exception message: "
                            + exceptionMessage,
                    -1, "", ActionType.none, EntityType.OTHER);
        }

        return policy;
    }

    /**
     * Turns a form object into a QuestionSet of sections sorted by score, each holding its fields
     * sorted by score, and returns all fields as a flat array through the holder.
     */
    public static ExportableHolder parseQuestionnaire(Context context, JSONObject form) {
        // When form is null or has no sections array, the holder comes back empty, so callers read
        // a null source and null items.
        ExportableHolder holder = new ExportableHolder();

        if (form != null) {
            final QuestionSet  questionSet = new QuestionSet();
            // Missing title, id and slug become "", 0 and "".
            questionSet.setTitle(form.optString(context.getString(R.string.title)));
            questionSet.setId(form.optInt(context.getString(R.string.id)));
            questionSet.setSlug(form.optString(context.getString(R.string.slug)));
            // all collects every parsed field across sections in parse order. It is never
            // re-sorted, so the flat items array can differ in order from the sorted sections.
            final List<Question> all = new ArrayList<>();
            final List<ItemSet> sections = new ArrayList<>();

            final JSONArray sectionJson =
                    form.optJSONArray(context.getString(R.string.sections));

            if (sectionJson != null) {
                for (int index = 0; index < sectionJson.length(); index++) {
                    // A section that is not a JSON object is logged and skipped, and the remaining
                    // sections still parse.
                    try {
                    final JSONObject sectionItem = sectionJson.getJSONObject(index);

                    final ItemSet section = new ItemSet();

                    // A section maps id to rank, form_uuid to name, title to description and order
                    // to score. A missing order gives NaN, which Double.compare sorts after every
                    // number.
                    section.setRank(sectionItem.optInt(context.getString(R.string.id)));
                    section.setName(sectionItem.optString(context.getString(R.string.form_uuid)));
                    section.setDescription(
                            sectionItem.optString(context.getString(R.string.title)));
                    section.setScore(sectionItem.optDouble(context.getString(R.string.order)));

                    final JSONArray questionsArray =
                            sectionItem.optJSONArray(context.getString(R.string.fields));

                    if (questionsArray != null) {
                            final List<Question> questions = new ArrayList<>();

                        for (int questionIndex = 0; questionIndex < questionsArray.length(); questionIndex++) {
                            // Any JSONException drops just this field after logging; the other
                            // fields of the section are kept.
                            try {
                                final JSONObject questionJson = questionsArray.getJSONObject(questionIndex);

                                final Question question = new Question();
                                question.setIndex(
                                        questionJson.optInt(context.getString(R.string.id)));

                                // A positive field_id replaces id as the index, and the swap is
                                // logged with both values. For example, id 12 with field_id 40
                                // ends as index 40, while a field_id of 0 or a missing one keeps
                                // 12.
                                final int fieldId =
                                        questionJson.optInt(context.getString(R.string.field_id));
                                if (fieldId > 0) {
                                    AppLogger.logInfo(context,
                                            String.format("%s: %s %s",
                                                        context.getString(R.string.field_id),
                                                        question.getIndex(), fieldId));
                                    question.setIndex(fieldId);
                                }

                                question.setText(
                                        questionJson.optString(context.getString(R.string.form_uuid)));

                                question.setAnswered(
                                        questionJson.optBoolean(context.getString(R.string.is_required)));
                                question.setType(
                                        questionJson.optInt(context.getString(R.string.type)));

                                    // Type 9 is stored as 4, the same value the flat format uses
                                    // for its type 3.
                                    if (question.getType() == 9) question.setType(4);

                                final String questionText =
                                        questionJson.optString(context.getString(R.string.title));
                                question.setAnswer(questionText);

                                // allows_other is kept through setEnabled and decides whether an
                                // extra Other choice is appended below.
                                question.setEnabled(
                                        questionJson.optBoolean(context.getString(R.string.allows_other)));

                                // field_options is preferred over choices; the first non-null key
                                // is used.
                                final String[] keys = new String[] {
                                        context.getString(R.string.field_options),
                                        context.getString(R.string.choices),
                                };

                                JSONArray choicesArray = null;

                                for (String key : keys) {
                                    if (!questionJson.isNull(key)) {
                                        choicesArray =
                                                questionJson.optJSONArray(key);
                                        break;
                                    }
                                }

                                if (choicesArray != null) {
                                        final List<ServiceOption> options = new ArrayList<>();
                                        // One extra slot is reserved for the Other choice when it
                                        // is allowed. For example, three options with allows_other
                                        // give four choices, the last being the form_other string.
                                        // Each option must be a JSON object, or the whole field is
                                        // dropped.
                                        final String[] choices = new String[choicesArray.length() +
                                                (question.isEnabled() ? 1 : 0)];
                                    for (int choicesIndex =0; choicesIndex < choicesArray.length(); choicesIndex++)
                                    {
                                            final JSONObject option = choicesArray.getJSONObject(choicesIndex);
                                            final ServiceOption thisOption = new ServiceOption();
                                        thisOption.setId(option.optInt(context.getString(R.string.id)));
                                        thisOption.setTitle(
                                                option.optString(context.getString(R.string.value)));
                                        thisOption.setSortOrder(option.optInt(context.getString(R.string.order)));

                                        options.add(thisOption);
                                        choices[choicesIndex] = thisOption.getTitle();
                                    }

                                    // The Other option gets id -1 and is appended after the server
                                    // options, so options and choices stay in the same order.
                                    if (question.isEnabled()) {
                                            final ServiceOption other = new ServiceOption();
                                        other.setId(-1);
                                        other.setTitle(context.getString(R.string.form_other));
                                        options.add(other);

                                        choices[choices.length - 1] = other.getTitle();
                                    }

                                    question.setChoices(choices);

                                    question.setOptions(options);
                                }

                                // Each kept field starts with an empty selected value rather than
                                // null.
                                question.setSelectedValue("");

                                // order becomes the score used for sorting within the section;
                                // internal_name and attributes are kept as the condition name and
                                // the notes.
                                question.setScore(questionJson.optDouble(context.getString(R.string.order)));
                                question.setConditionName(
                                        questionJson.optString(context.getString(R.string.internal_name)));

                                question.setNotes(questionJson.optString(context.getString(R.string.attributes)));
                                final JSONObject depends = questionJson.optJSONObject(context.getString(R.string.dependency));

                                if (depends != null) {
                                    // Dependency data is packed into a CouponDetails: field_id as
                                    // percent, field_uuid as code, section_id as type,
                                    // section_uuid as label, value as description and rule as
                                    // minimum.
                                    CouponDetails rule = new CouponDetails();
                                    rule.setPercent(depends.optInt(context.getString(R.string.field_id)));
                                    rule.setCode(depends.optString(context.getString(R.string.field_uuid)));
                                    rule.setType(depends.optInt(context.getString(R.string.section_id)));
                                    rule.setLabel(depends.optString(context.getString(R.string.section_uuid)));
                                    rule.setDescription(depends.optString(context.getString(R.string.value)));
                                    rule.setMinimum(depends.optInt(context.getString(R.string.rule)));
                                    question.setRule(rule);
                                }

                                // The same Question object goes into both the flat list and its
                                // section's list, so changes through one are seen through the
                                // other.
                                all.add(question);
                                questions.add(question);
                        }
                        catch (JSONException ex) {
                            String exceptionMessage = ex.getMessage();
                                AppLogger.logWarning(context, ex, CaseSubmission.class,
                                    "caught JSONException at getPolicy in CaseSubmission. Exception message: "
                                            + exceptionMessage,
                                    -1, "", ActionType.none, EntityType.OTHER);
                        }
                    }

                    // Fields are ordered by ascending score. Collections.sort is stable, so equal
                    // scores keep their JSON order.
                    Collections.sort(questions, (first, second) -> compareQuestions(first, second));
                    // After sorting, each field's position in its section is stored through
                    // setMaxLength, starting at 0.
                    for(int i = 0; i<questions.size(); i++) questions.get(i).setMaxLength(i);
                    section.setItems(questions);
                    sections.add(section);
                }
                    }
                    catch (JSONException ex) {
                        String exceptionMessage = ex.getMessage();
                        AppLogger.logWarning(context, ex, CaseSubmission.class,
                                "caught JSONException at getPolicy in CaseSubmission. Exception message: "
                                        + exceptionMessage,
                                -1, "", ActionType.none, EntityType.OTHER);
                    }
                }
                // Sections are ordered the same way. Source and items are set whenever a sections
                // array exists, even an empty one.
                Collections.sort(sections, (first, second) -> compareSections(first, second));
                questionSet.setSections(sections);
                holder.setSource(questionSet);
                holder.setItems(all.toArray(new Question[all.size()]));
            }
        }
        return holder;
    }

    private static int compareQuestions(Question first, Question second)
    {
        // Double.compare orders NaN after all numbers and -0.0 before 0.0, so scores missing from
        // the JSON sort last.
        return Double.compare(first.getScore(), second.getScore());
    }

    private static int compareSections(ItemSet first, ItemSet second)
    {
        return Double.compare(first.getScore(), second.getScore());
    }

    public static JSONObject applyDoctorClinic(Context context, Doctor doctor)
    {
        // Returns null for a null doctor or a null policy string, and also when the policy does
        // not parse or has no clinic object; a parse failure is logged.
        if (doctor == null) return null;
        String policy = doctor.getPolicy();
        if (policy == null) return null;
        JSONObject clinic = null;
        try {
            JSONObject policyJson = new JSONObject(policy);
            clinic = applyClinic(context, doctor, policyJson);
        }
        catch (Exception ex) {
            String exceptionMessage = ex.getMessage();
            AppLogger.logException(context, ex, CaseSubmission.class,
                    "Exception in setDoctorClinic " + exceptionMessage, "", ActionType.none, policy, "");
        }
        return clinic;
    }

    /**
     * A missing clinic returns null and leaves the doctor unchanged, since applyClinicLocation
     * ignores a null clinic. The clinic is still returned if applying it throws after it was read.
     */
    public static JSONObject applyClinic(Context context, Doctor doctor, JSONObject policy) {
        JSONObject clinic = null;
        try {
            clinic = policy.optJSONObject(context.getString(R.string.clinic));
            applyClinicLocation(context, doctor, clinic);
        }
        catch (Exception ex) {
            String exceptionMessage = ex.getMessage();
            AppLogger.logException(context, ex, CaseSubmission.class,
                    "Exception in setDoctorClinic " + exceptionMessage, "", ActionType.none, policy.toString(), "");
        }
        return clinic;
    }

    /**
     * Does nothing if any argument is null. The clinic id and name are always overwritten, using 0
     * and "" when missing, even when there is no location.
     */
    public static void applyClinicLocation(Context context, Doctor doctor, JSONObject clinic) {
        if (context == null || doctor == null || clinic == null) return;
        try {

            doctor.setSelectedClinicId(clinic.optInt(context.getString(R.string.id)));
            doctor.setClinic(clinic.optString(context.getString(R.string.name)));

            // Without a location object, only the id and name change.
            JSONObject addressJson = clinic.optJSONObject(context.getString(R.string.location));
            if (addressJson == null) return;

            // On DermTech, every address key present in the location overwrites the doctor's
            // value, and a missing key keeps the current one.
            if (WelleLorApplication.isDermTech()) {
                doctor.setAddress(addressJson.optString(context.getString(R.string.address), doctor.getAddress()));
                doctor.setSecondaryAddress(addressJson.optString(context.getString(R.string.address_line2), doctor.getSecondaryAddress()));
                doctor.setCity(addressJson.optString(context.getString(R.string.city), doctor.getCity()));
                doctor.setProvince(addressJson.optString(context.getString(R.string.province), doctor.getProvince()));
                doctor.setPostalCode(addressJson.optString(context.getString(R.string.postal_code), doctor.getPostalCode()));
            }
            else if (LoginActivity.getUserRole() == UserRole.DOCTOR) {
                // For a doctor user on other apps, the location only fills blank fields; other
                // roles keep their address untouched.
                doctor.setAddress(getStringOrDefault(context, addressJson, doctor.getAddress(), R.string.address));
                doctor.setSecondaryAddress(getStringOrDefault(context, addressJson, doctor.getSecondaryAddress(), R.string.address_line2));
                doctor.setCity(getStringOrDefault(context, addressJson, doctor.getCity(), R.string.city));
                doctor.setProvince(getStringOrDefault(context, addressJson, doctor.getProvince(), R.string.province));
                doctor.setPostalCode(getStringOrDefault(context, addressJson, doctor.getPostalCode(), R.string.postal_code));
            }

        }
        catch (Exception ex) {
            String exceptionMessage = ex.getMessage();
            AppLogger.logException(context, ex, CaseSubmission.class,
                    "Exception in setDoctorClinic " + exceptionMessage, "", ActionType.none, clinic.toString(), "");
        }
    }

    private static String getStringOrDefault(Context context, JSONObject json, String current, int id) {
        // A non-blank current value is always returned unchanged; a blank one is replaced by the
        // JSON string when the key exists. For example, an empty current city with a city entry in
        // the location gives that entry, while a city already set is kept.
        if (context ==null || json == null || !StringUtils.isBlank(current)) {
            return current;
        }
        return json.optString(context.getString(id), current);
    }
    // endregion
}
