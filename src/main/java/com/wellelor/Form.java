/*
 * Builds a Form from a JSON object holding a form object with an id, a slug and an array of
 * sections. Each section carries an array of question fields, and each field may carry option and
 * dependency objects. Keys are read through string resources and mostly with opt calls, so absent
 * values become 0, false or "". A bad section or question is logged through ParseUtils.log and
 * skipped while parsing continues. If the form object itself is missing, the empty Form is
 * returned with sections left null.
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
 * sections stays null until getForm reaches the sections array, so callers must handle a null
 * list.
 */
public class Form {
    private int    id;
    private String slug;
    private List<FormSection> sections;

    public int    getId()       { return id;       }
    public String getSlug()     { return slug;     }
    public List<FormSection> getSections() {return sections; }

    public void setId(int id)                       { this.id = id;             }
    public void setSlug(String slug)                { this.slug = slug;         }
    public void setSections(List<FormSection> sections) {this.sections = sections;}

    /**
     * Sections and questions keep their JSON array order. The parsed order values are only stored,
     * not used for sorting here.
     */
    public static Form getForm(Context context,JSONObject jsonObject){
        Form form = new Form();
        try {
            jsonObject = jsonObject.getJSONObject(context.getString(R.string.form));
            form.setId(jsonObject.optInt(context.getString(R.string.id)));
            form.setSlug(jsonObject.optString(context.getString(R.string.slug)));
            //questions
            List<Question> form_fields = new ArrayList<>();
            //sections
            List<FormSection> formSections = new ArrayList<>();
            //sections array
            JSONArray section_fields = jsonObject.optJSONArray(context.getString(R.string.sections));
            // Without a sections array the form keeps its id and slug, but sections stays null
            // rather than becoming an empty list.
            if(section_fields == null) return form;
            JSONObject section_field;
            for(int i=0; i < section_fields.length(); i++){
                try {
                    section_field = section_fields.getJSONObject(i);
                    FormSection formSection = new FormSection();
                    formSection.setId(section_field.optInt(context.getString(R.string.id)));
                    formSection.setUuid(section_field.optString(context.getString(R.string.form_uuid)));
                    formSection.setTitle(section_field.optString(context.getString(R.string.title)));
                    formSection.setOrder(section_field.optInt(context.getString(R.string.order)));
                    JSONArray question_fields = section_field.optJSONArray(context.getString(R.string.fields));
                    // A section with no fields array is dropped entirely, because continue skips
                    // adding it to formSections.
                    if(question_fields == null) continue;
                    //questions
                    List<Question> question_section = new ArrayList<>();
                    JSONObject field;
                    for (int j =0; j<question_fields.length();j++){
                        try {
                            field = question_fields.getJSONObject(j);
                            Question key_value = new Question();
                            key_value.setSsid(field.optInt(context.getString(R.string.id)));
                            key_value.setUuid(field.optString(context.getString(R.string.form_uuid)));
                            key_value.setIs_mandatory(field.optBoolean(context.getString(R.string.is_required)));
                            key_value.setType(field.optInt(context.getString(R.string.type)));
                            key_value.setDescription(field.optString(context.getString(R.string.title)));
                            key_value.setAllows_other(field.optBoolean(context.getString(R.string.allows_other)));
                            JSONArray field_options = field.optJSONArray(context.getString(R.string.field_options));
                            if(field_options!=null){
                                //options
                                List<FormOption> options = new ArrayList<>();
                                // One slot per option plus one for the "other" entry when allowed.
                                // For three options with allows_other the array has four slots,
                                // and index 3 holds the other label.
                                String[] choices = new String[field_options.length()+(key_value.getAllows_other()?1:0)];
                                JSONObject field_option;
                                FormOption formOption;
                                for(int k = 0; k<field_options.length(); k++){
                                    // getJSONObject throws when an entry is not an object. That
                                    // exception reaches the question-level catch, so the whole
                                    // question is skipped, not just the option.
                                    field_option = field_options.getJSONObject(k);
                                    formOption = new FormOption();
                                    formOption.setId(field_option.optInt(context.getString(R.string.id)));
                                    formOption.setValue(field_option.optString(context.getString(R.string.value)));
                                    formOption.setOrder(field_option.optInt(context.getString(R.string.order)));
                                    options.add(formOption);
                                    choices[k] = formOption.getValue();
                                }
                                if(key_value.getAllows_other()){
                                    formOption = new FormOption();
                                    // Id -1 marks the added "other" option, which has no id from
                                    // the JSON.
                                    formOption.setId(-1);
                                    formOption.setValue(context.getString(R.string.form_other));
                                    options.add(formOption);
                                    choices[choices.length-1] = formOption.getValue();
                                }
                                key_value.setChoices(choices);
                                key_value.setField_options(options);
                            }
                            // Every parsed question starts with an empty answer rather than null.
                            key_value.setAnswer("");
                            key_value.setOrder(field.optInt(context.getString(R.string.order)));
                            JSONObject dependency = field.optJSONObject(context.getString(R.string.dependency));
                            // Questions without a dependency object keep a null dependency.
                            if(dependency!=null){
                                FormDependency formDependency = new FormDependency();
                                formDependency.setField_id(dependency.optInt(context.getString(R.string.field_id)));
                                formDependency.setField_uuid(dependency.optString(context.getString(R.string.field_uuid)));
                                formDependency.setSection_id(dependency.optInt(context.getString(R.string.section_id)));
                                formDependency.setSection_uuid(dependency.optString(context.getString(R.string.section_uuid)));
                                formDependency.setValue(dependency.optString(context.getString(R.string.value)));
                                formDependency.setRule(dependency.optInt(context.getString(R.string.rule)));
                                key_value.setDependency(formDependency);
                            }
                            form_fields.add(key_value);
                            question_section.add(key_value);
                        }catch(JSONException e){
                            String comment = "Exception at getForm: " + e.getMessage();
                            ParseUtils.log(context, e, ConsentPdfView.class, comment, -1, "",
                                    ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                        }
                    }
                    formSection.setFields(question_section);
                    formSections.add(formSection);
                } catch (JSONException e) {
                    String comment = "Exception at getForm: " + e.getMessage();
                    ParseUtils.log(context, e, ConsentPdfView.class, comment, -1, "",
                            ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                }
            }
            form.setSections(formSections);
            return form;
        }catch(JSONException e){
            return form;
        }
    }

}
