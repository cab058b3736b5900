/*
 * Turns a form JSON object into a question set of sections and questions, and later turns the
 * users' saved selections back into an answers JSON object. fromJson fills the id, slug, title and
 * sections; buildAnswersJson reads the sections, so it relies on fromJson or setSections having
 * run first. buildAnswersJson caches its result in the answers field and returns that cached
 * object on later calls, so setAnswers is the only way to replace or clear it. Malformed parts of
 * the JSON are logged and skipped rather than aborting the whole parse.
 */
package com.wellelor;

import android.content.Context;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionSet {
    private int id;
    private String slug;
    private String title;
    private List<ItemSet> sections;
    /**
     * Cached answers; once non-null, buildAnswersJson returns it without rebuilding, so
     * setAnswers(null) is needed before answers can be rebuilt.
     */
    private JSONObject answers;


    /**
     * Builds a question set from a form JSON object.
     */
    public static QuestionSet fromJson(Context context, JSONObject formResponse) {
        // Created outside the try so that a JSONException still returns whatever was filled in so
        // far.
        QuestionSet set = new QuestionSet();

        try {
            // getJSONObject throws if the form key is missing or not an object; the outer catch
            // then returns a set with id 0 and null title, slug and sections.
            JSONObject json = formResponse.getJSONObject(context.getString(R.string.form));

            // The opt methods return defaults ("" or 0) for missing keys, so these lines never
            // throw.
            set.setTitle(json.optString(context.getString(R.string.title)));
            set.setId(json.optInt(context.getString(R.string.id)));
            set.setSlug(json.optString(context.getString(R.string.slug)));

            List<Question> questions = new ArrayList<>();
            List<ItemSet> sections = new ArrayList<>();

            JSONArray sectionArray = json.optJSONArray(context.getString(R.string.sections));

            // Without a sections array the set returns with sections still null.
            if (sectionArray == null) {
                return set;
            }

            for (int i = 0; i < sectionArray.length(); i++) {
                // Each section has its own try, so a bad section entry is logged and the loop goes
                // on with the next one.
                try {
                    JSONObject sectionJson = sectionArray.getJSONObject(i);

                    ItemSet section = new ItemSet();
                    section.setRank(sectionJson.optInt(context.getString(R.string.id)));
                    // The form_uuid value becomes the section name, which buildAnswersJson later
                    // uses as the key for that section's answers.
                    section.setName(sectionJson.optString(context.getString(R.string.form_uuid)));
                    section.setDescription(sectionJson.optString(context.getString(R.string.title)));
                    section.setScore(sectionJson.optDouble(context.getString(R.string.order)));

                    JSONArray fieldArray = sectionJson.optJSONArray(context.getString(R.string.fields));

                    // A section that has no fields array is not added to the sections list at all.
                    if (fieldArray != null) {
                        List<Question> items = new ArrayList<>();

                        for (int j = 0; j < fieldArray.length(); j++) {
                            // Each field has its own try, so a field that fails part-way is logged
                            // and left out of the section.
                            try {
                                JSONObject fieldJson = fieldArray.getJSONObject(j);

                                Question question = new Question();
                                question.setIndex(fieldJson.optInt(context.getString(R.string.id)));
                                question.setText(fieldJson.optString(context.getString(R.string.form_uuid)));
                                // The is_required flag is stored through setAnswered, and
                                // allows_other through setEnabled; the latter decides whether an
                                // Other choice is appended below.
                                question.setAnswered(fieldJson.optBoolean(context.getString(R.string.is_required), false));
                                question.setType(fieldJson.optInt(context.getString(R.string.type)));

                                if (question.getType() == 9) {
                                    // Type 9 fields are handled as type 4.
                                    question.setType(4);
                                }

                                question.setAnswer(fieldJson.optString(context.getString(R.string.title)));
                                question.setEnabled(fieldJson.optBoolean(context.getString(R.string.allows_other), false));

                                JSONArray optionArray = fieldJson.optJSONArray(context.getString(R.string.field_options));

                                if (optionArray != null) {
                                    List<ServiceOption> options = new ArrayList<>();
                                    // One extra slot is reserved for the Other choice; for
                                    // example, 3 options with allows_other give a 4-slot array
                                    // with Other at index 3.
                                    int size = optionArray.length();

                                    if (question.isEnabled()) {
                                        size++;
                                    }

                                    String[] choices = new String[size];

                                    for (int k = 0; k < optionArray.length(); k++) {
                                        // getJSONObject throws for a non-object entry, which drops
                                        // the whole question through the field catch.
                                        JSONObject optionJson = optionArray.getJSONObject(k);

                                        ServiceOption option = new ServiceOption();
                                        option.setId(optionJson.optInt(context.getString(R.string.id)));
                                        option.setTitle(optionJson.optString(context.getString(R.string.value)));
                                        option.setSortOrder(optionJson.optInt(context.getString(R.string.order)));
                                        options.add(option);
                                        choices[k] = option.getTitle();
                                    }

                                    if (question.isEnabled()) {
                                        // Add special 'Other' option for questions
                                        // with this setting.
                                        ServiceOption option = new ServiceOption();
                                        // Id -1 marks the Other option; buildAnswersJson looks for
                                        // -1 in the selected indices to write the free text.
                                        option.setId(-1);
                                        option.setTitle(context.getString(R.string.form_other));
                                        options.add(option);
                                        choices[choices.length - 1] = option.getTitle();
                                    }

                                    question.setChoices(choices);
                                    question.setOptions(options);
                                }

                                // Starts empty; restoreSelection fills in the user's choice when
                                // answers are built.
                                question.setSelectedValue("");
                                question.setScore(fieldJson.optDouble(context.getString(R.string.order)));
                                question.setNotes(fieldJson.optString(context.getString(R.string.attributes)));

                                JSONObject dependencyJson = fieldJson.optJSONObject(context.getString(R.string.dependency));

                                if (dependencyJson != null) {
                                    // The dependency's field_id, field_uuid, section_id,
                                    // section_uuid, value and rule keys are stored in the rule's
                                    // percent, code, type, label, description and minimum.
                                    CouponDetails rule = new CouponDetails();
                                    rule.setPercent(dependencyJson.optInt(context.getString(R.string.field_id)));
                                    rule.setCode(dependencyJson.optString(context.getString(R.string.field_uuid)));
                                    rule.setType(dependencyJson.optInt(context.getString(R.string.section_id)));
                                    rule.setLabel(dependencyJson.optString(context.getString(R.string.section_uuid)));
                                    rule.setDescription(dependencyJson.optString(context.getString(R.string.value)));
                                    rule.setMinimum(dependencyJson.optInt(context.getString(R.string.rule)));

                                    question.setRule(rule);
                                }

                                // A question is only added once the whole field has parsed; it
                                // goes both into its section and into the flat list.
                                items.add(question);
                                questions.add(question);
                            } catch (JSONException e) {
                                AppLogger.logWarning(context, e, ConsentFormDownloader.class,
                                        "Exception at getForm: " + e.getMessage(), -1, "", AppLogger.ActionType.none,
                                        SyncedRecord.EntityType.OTHER);
                            }
                        }

                        section.setItems(items);
                        sections.add(section);
                    }
                } catch (JSONException e) {
                    AppLogger.logWarning(context, e, ConsentFormDownloader.class,
                            "Exception at getForm: " + e.getMessage(), -1, "", AppLogger.ActionType.none,
                            SyncedRecord.EntityType.OTHER);
                }
            }

            set.setSections(sections);
        } catch (JSONException e) {
            // Without a readable form object nothing more can be parsed.
        }
        return set;
    }


    /**
     * Saves all the answers to this question set in JSON format. Questions are grouped by section,
     * and the per-section question and answer data is stored under the section name used as a key.
     * @return a JSON object containing the answers to this question set.
     */
    public JSONObject buildAnswersJson(Context context) {
        // A null context returns the current cache unchanged, which may be null.
        if (context == null || answers != null) {
            return answers;
        }

        // Assigned before the loop, so if an exception stops it part-way, the partial object stays
        // cached and is returned again later.
        answers = new JSONObject();

        try {
            for (ItemSet section : sections) {
                JSONObject sectionObj = new JSONObject();

                for (Question question: section.getItems()) {
                    try {
                        // Loads the stored selection first, because the checks below read the
                        // selected value and indices.
                        question.restoreSelection(context);

                        // A question counts as answered when it has a non-blank selected value or
                        // at least one selected index.
                        if (!StringUtils.isBlank(question.getSelectedValue()) ||
                                question.getSelectedIndices().size() != 0) {
                            Object value;
                            List<Integer> indices = question.getSelectedIndices();

                            // Type 7 always records true, whatever value was selected.
                            if (question.getType() == 7) {
                                value = true;

                                // accumulate turns the entry into an array if two questions in one
                                // section share the same text.
                                sectionObj.accumulate(question.getText(), value);
                            } else if (question.getType() == 0 ||
                                    question.getType() == 1 ||
                                    question.getType() == 6 ||
                                    question.getType() == 10) {
                                // These types store their answer as a single value.
                                value = question.getSelectedValue();

                                sectionObj.accumulate(question.getText(), value);
                            } else if (question.isMultiSelect()) {
                                JSONArray selected = new JSONArray();

                                for (Integer index : indices) {
                                    // Indices of zero or below are never written as numbers, which
                                    // also drops -1; the Other answer is added separately below.
                                    if (index <= 0) {
                                        continue;
                                    }

                                    selected.put(index);
                                }

                                // Add in the free form value if the user
                                // chose this option.
                                if (question.isEnabled() && question.getSelectedIndices().contains(-1)) {
                                    // The Other answer is written as an object with the
                                    // field_option_other key, holding an empty string when no text
                                    // was entered.
                                    JSONObject otherAnswer = new JSONObject();
                                    String text = question.getOtherText() != null ?
                                            question.getOtherText() : "";

                                    otherAnswer.put(context.getString(R.string.field_option_other), text);
                                    selected.put(otherAnswer);
                                }

                                // An empty selection leaves the question out of the section.
                                if (selected.length() > 0) {
                                    sectionObj.accumulate(question.getText(), selected);
                                }
                            }

                            // Logged for every answered question, including types that match no
                            // branch above and so add nothing to the section.
                            AppLogger.logResult(context, "answered question: " + question.getAnswer(),
                                    AppLogger.ActionType.none, SyncedRecord.EntityType.QUESTION, question.getIndex(),
                                    question.getText(), "success", AppLogger.Severity.information);
                        }
                    } catch (Exception e) {
                        // A failure on one question is logged, and the loop continues with the
                        // next question.
                        AppLogger.logWarning(context, e, context.getClass(),
                                "Exception: " + e.getMessage(), question.getIndex(), question.getText(),
                                AppLogger.ActionType.none, SyncedRecord.EntityType.QUESTION);
                    }
                }

                // Add every section's answers into the JSON object.
                if (sectionObj.length() > 0) {
                    // Sections with no answers are skipped; two sections with the same name are
                    // merged into an array by accumulate.
                    answers.accumulate(section.getName(), sectionObj);
                }
            }
        } catch (Exception e) {
            // Catches errors such as a null sections list; the answers object, possibly empty,
            // stays cached.
            AppLogger.logWarning(context, e, context.getClass(),
                    "Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.none,
                    SyncedRecord.EntityType.OTHER);
        }

        return answers;
    }


    public int getId() {
        return id;
    }


    public List<ItemSet> getSections() {
        return sections;
    }


    public String getSlug() {
        return slug;
    }


    public String getTitle() {
        return title;
    }


    /**
     * Replaces the cache used by buildAnswersJson; passing null lets it rebuild from the
     * questions.
     */
    public void setAnswers(JSONObject answers) {
        this.answers = answers;
    }


    public void setId(int id) {
        this.id = id;
    }


    public void setSections(List<ItemSet> sections) {
        this.sections = sections;
    }


    public void setSlug(String slug) {
        this.slug = slug;
    }


    public void setTitle(String title) {
        this.title = title;
    }

}
