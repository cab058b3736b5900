// Stand-in for the AWS SDK's Amazon Location Service client. No request reaches AWS here: a place search looks up
// the small list of places below, as a place index would: the places whose address holds every word typed (a word
// may be the start of one, and "Street", "Avenue" ... match their short forms), in the filter countries, nearest
// to the bias position first.
package com.amazonaws.services.geo;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.geo.model.Place;
import com.amazonaws.services.geo.model.SearchForTextResult;
import com.amazonaws.services.geo.model.SearchPlaceIndexForTextRequest;
import com.amazonaws.services.geo.model.SearchPlaceIndexForTextResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AmazonLocationClient {

    /** Number, street, city, state, postal code, country, longitude, latitude. */
    private static final String[][] PLACES = {
            {"1200", "NW Lovejoy St", "Portland", "Oregon", "97209", "USA", "-122.6856", "45.5291"},
            {"1200", "Lovejoy St", "Vancouver", "Washington", "98660", "USA", "-122.6871", "45.6342"},
            {"1200", "Lovejoy Rd", "Lake Oswego", "Oregon", "97034", "USA", "-122.6703", "45.4207"},
            {"415", "SW Montgomery St", "Portland", "Oregon", "97201", "USA", "-122.6779", "45.5128"},
            {"2100", "Broadway", "Vancouver", "Washington", "98663", "USA", "-122.6708", "45.6359"},
            {"300", "Pine St", "Seattle", "Washington", "98101", "USA", "-122.3378", "47.6114"},
            {"1200", "Market St", "San Francisco", "California", "94102", "USA", "-122.4150", "37.7785"},
            {"1200", "Lovejoy St", "Toronto", "Ontario", "M4M 2Y8", "CAN", "-79.3410", "43.6620"},
    };

    private static final String[][] SHORT_FORMS = {
            {"street", "st"}, {"avenue", "ave"}, {"road", "rd"}, {"boulevard", "blvd"}, {"drive", "dr"},
            {"northwest", "nw"}, {"northeast", "ne"}, {"southwest", "sw"}, {"southeast", "se"},
    };

    /**
     * Nothing reads the provider, since no request is sent or signed; the SDK's client uses it to
     * sign each request it sends.
     */
    private final AWSCredentialsProvider credentialsProvider;

    public AmazonLocationClient(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public SearchPlaceIndexForTextResult searchPlaceIndexForText(SearchPlaceIndexForTextRequest request) {
        if (request.getIndexName() == null || request.getText() == null) {
            throw new IllegalArgumentException("IndexName and Text are required");
        }
        List<String> typed = words(request.getText());
        List<String[]> found = new ArrayList<>();
        for (String[] p : PLACES) {
            if (request.getFilterCountries() != null && !request.getFilterCountries().contains(p[5])) continue;
            List<String> address = words(String.join(" ", p[0], p[1], p[2], p[3], p[4]));
            boolean all = !typed.isEmpty();
            for (String w : typed) {
                boolean any = false;
                for (String a : address) any |= a.startsWith(w);
                all &= any;
            }
            if (all) found.add(p);
        }
        List<Double> bias = request.getBiasPosition();
        if (bias != null) {
            found.sort(Comparator.comparingDouble(p -> Math.hypot(Double.parseDouble(p[6]) - bias.get(0),
                    Double.parseDouble(p[7]) - bias.get(1))));
        }
        List<SearchForTextResult> results = new ArrayList<>();
        for (String[] p : found) {
            String label = p[0] + " " + p[1] + ", " + p[2] + ", " + p[3] + ", " + p[4] + ", " + p[5];
            results.add(new SearchForTextResult(new Place(p[0], p[1], p[4], p[2], p[3], label)));
        }
        return new SearchPlaceIndexForTextResult().withResults(results);
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
            if (w.isEmpty()) continue;
            for (String[] s : SHORT_FORMS) if (w.equals(s[0])) w = s[1];
            words.add(w);
        }
        return words;
    }
}
