// Stand-in for Mixpanel's MixpanelAPI (the real one sends events to Mixpanel's servers, which is no place to send
// to from here): one instance per project token keeps its distinct id (a random id until identify), super
// properties, people profile and events in memory; each tracked event carries the super properties, its own
// properties and the distinct id, and flush moves the queued events to the flushed ones.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps instances, ids, properties and events in memory for the life of the process, so nothing
 * reaches Mixpanel and nothing survives a restart.
 */
public class MixpanelAPI {

    public interface People {
        void identify(String distinctId);

        void set(JSONObject properties);
    }

    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    private final String token;
    /**
     * A new random id on each launch, whereas Mixpanel keeps the distinct id stored across
     * launches.
     */
    private String distinctId = UUID.randomUUID().toString();
    private final JSONObject superProperties = new JSONObject();
    private final List<JSONObject> queued = new ArrayList<>();
    private final List<JSONObject> flushed = new ArrayList<>();
    private final PeopleImpl people = new PeopleImpl();

    private MixpanelAPI(String token) {
        this.token = token;
    }

    public static MixpanelAPI getInstance(Context context, String token) {
        if (token == null || context == null) {
            return null;
        }
        synchronized (instances) {
            MixpanelAPI instance = instances.get(token);
            if (instance == null) {
                instance = new MixpanelAPI(token);
                instances.put(token, instance);
            }
            return instance;
        }
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        copy(properties, superProperties);
    }

    public synchronized void identify(String distinctId) {
        if (distinctId != null) {
            this.distinctId = distinctId;
        }
    }

    public synchronized String getDistinctId() {
        return distinctId;
    }

    public People getPeople() {
        return people;
    }

    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject event = new JSONObject();
        JSONObject all = new JSONObject();
        copy(superProperties, all);
        copy(properties, all);
        try {
            all.put("token", token);
            all.put("distinct_id", distinctId);
            all.put("time", System.currentTimeMillis());
            event.put("event", eventName);
            event.put("properties", all);
        } catch (JSONException e) {
            return;
        }
        queued.add(event);
    }

    /**
     * Mixpanel's flush uploads the queued events to its servers; here they only move to an
     * in-memory list.
     */
    public synchronized void flush() {
        flushed.addAll(queued);
        queued.clear();
    }

    private static void copy(JSONObject from, JSONObject to) {
        if (from == null) return;
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                to.put(key, from.get(key));
            } catch (JSONException ignored) {
            }
        }
    }

    private class PeopleImpl implements People {
        private String peopleDistinctId;
        private final JSONObject profile = new JSONObject();

        @Override
        public void identify(String distinctId) {
            synchronized (MixpanelAPI.this) {
                peopleDistinctId = distinctId;
            }
        }

        @Override
        public void set(JSONObject properties) {
            synchronized (MixpanelAPI.this) {
                copy(properties, profile);
            }
        }
    }
}
