package org.selveno.modules.forms.utils;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.selveno.services.content.JCRSessionWrapper;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all logic for handling macros used in the formfactory module-
 */
public class MacroHandler {

    private static final Logger logger = LoggerFactory.getLogger(MacroHandler.class);

    /**
     * Replaces parameter macros by their values and clears not used macros based on the given parameters.
     * The {@link MacroHandler} will get the value by finding a displayconfiguration based on the given formDisplayId
     * <p>
     *
     * @param parameters  The Map must have a valid form-display identifier assigned to the {@code formDisplayId} key
     * @return Returns the handled string
     */
    public String handleTextUsingFormDisplay(JCRSessionWrapper session, HttpServletRequest request, String property, Map<String, List<String>> parameters) throws RepositoryException, JSONException {
        //get the display-config property to get the value
        String value = session.getNodeByIdentifier(parameters.get("formDisplayId").get(0)).getProperty(property).getValue().getString();
        // Newlines are stripped because the macro patterns' ".*?" does not cross line breaks. A
        // macro split over lines would otherwise never match.
        value = value.replaceAll("\\n", "");
        value = handleText(value, parameters);
        return adjustImageUrls(clearUnusedMacro(value),request);
    }

    /**
     * Replaces parameter macros by their values and clears not used macros based on the given parameters.
     */
    public String handleText(String value, Map<String, List<String>> parameters) throws JSONException {
        value = value.replaceAll("\\n", "");
        for (Map.Entry paramEntry : parameters.entrySet()) {
            String paramKey = (String) paramEntry.getKey();
            // token and formDisplayId are control parameters and are never substituted into the
            // text.
            if (paramKey.equals("token") || paramKey.equals("formDisplayId")) {
                continue;
            }
            List<String> paramValues = (List<String>) paramEntry.getValue();
            // An empty value list leaves the macro in place, so clearUnusedMacro later shows its
            // default or removes it.
            if (!paramValues.isEmpty()) {
                StringBuilder fieldValue = new StringBuilder();
                for (String paramValue : paramValues) {
                    // Several values for one key are joined with ", ", for example ["a","b"] gives
                    // "a, b".
                    if(fieldValue.length() != 0) {
                        fieldValue.append(", ");
                    }
                    fieldValue.append(getValueFromField(paramValue));
                }
                // Values are HTML-escaped, then quoteReplacement keeps "$" and "\" from being read
                // as group references. Pattern.quote makes keys with regex characters match
                // literally.
                String convertedValue = Matcher.quoteReplacement(escapeHtml(getValueFromField(fieldValue.toString())));
                String quotedKey = Pattern.quote(paramKey);
                value = value.replaceAll("\\{\\{" + quotedKey + "\\}\\}", convertedValue);
                // Also replaces the default form {{key:default=...}}. The lazy match stops at the
                // first "}}".
                value = value.replaceAll("\\{\\{" + quotedKey + ":default=.*?\\}\\}", convertedValue);
            }
        }
        return clearUnusedMacro(value);
    }

    /**
     * Handles all parameter macros in the given text with the given values and adjust the image paths accordingly to
     * render the image in the front-end. The Macros are replaces by the given {@code values}
     */
    public String handleTextWithFormattedValuesUsingFormDisplay(HttpServletRequest request, String text, Map<String, String> values) {
        text = handleTextWithFormattedValues(text, values);
        return adjustImageUrls(clearUnusedMacro(text),request);
    }

    /**
     * Handles all parameter macros in the given text with the given values. The Macros are replaces by the given {@code values}
     * <p>
     *
     * @param text   The text must not be null
     * @param values The values to insert, keyed by macro parameter name
     * @return Returns the handled string
     */
    public String handleTextWithFormattedValues(String text, Map<String, String> values) {
        StringBuilder formattedText = new StringBuilder(text);
        values.forEach((key, value) -> {
            try {
                // Unlike handleText, values here are inserted without HTML escaping.
                String convertedValue = Matcher.quoteReplacement(getValueFromField(value));
                String quotedKey = Pattern.quote(key);
                // The lambda cannot reassign a local, so the builder's whole content is swapped
                // for each key.
                formattedText.replace(0, formattedText.length(), formattedText.toString().replaceAll("\\{\\{" + quotedKey + "\\}\\}", convertedValue));
                formattedText.replace(0, formattedText.length(), formattedText.toString().replaceAll("\\{\\{" + quotedKey + ":default=.*?\\}\\}", convertedValue));
            } catch (JSONException ex) {
                // Just skip entry in here
                logger.warn("Could not determine value for field {}", key);
            }
        });
        return clearUnusedMacro(formattedText.toString());
    }

    /**
     * Handles the given text by adjusting image urls and clearing not used macros
     *
     * @param text The text to handle where no macros will be replaces, but not used macros will be removed
     * @return Returns a String that has been adjusted with no image paths of format src="/<relative-selveno-path> will be replaced
     *         by the full path based on the given request and macros that were not replaces, will be removed and the set value
     *         of the macro will be displayed
     */
    public String handleTextWithoutParams(String text, HttpServletRequest request) {
        return adjustImageUrls(clearUnusedMacro(text),request);
    }

    /**
     * Extract value from field's json string
     */
    public String getValueFromField(String value) throws JSONException {
        // Text without value": is returned as is. {"value":7} gives "7", {"value":"x"} gives "x",
        // and any other type gives the fallback text. Malformed JSON containing value": throws
        // JSONException.
        if (!value.contains("value\":")) {
            return value;
        }
        JSONObject obj = new JSONObject(value);
        if (obj.get("value") instanceof Integer) {
            return Integer.toString((int) obj.get("value"));
        }
        try {
            return (String) obj.get("value");
        } catch (Exception e) {
            return "COULD NOT DETERMINE VALUE";
        }
    }

    /**
     * Encodes the characters that have a special meaning in HTML
     */
    private String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Prefixes relative src attributes with the server address taken from the referer
     */
    private String adjustImageUrls(String value, HttpServletRequest request) {
        String referer = request.getHeader("referer");
        // Without a referer nothing is rewritten, and {workspace} also stays as it is.
        if (referer == null) {
            return value;
        }
        Pattern p = Pattern.compile("^[^:\\/]+:\\/{2}.+?\\/{1}");
        Matcher m = p.matcher(referer);
        if (m.find()) {
            String replacement = "src=\"" + m.group(0);
            // Only src values starting with "/" get the prefix. {workspace} becomes live only when
            // the referer matched.
            value = value.replaceAll("src=\"\\/", replacement);
            value = value.replaceAll("\\{workspace\\}", "live");
        }
        return value;
    }

    /**
     * Removes all unused macros and shows the values. The Macros have the following format: {{<param>:default=<defaultValue>}}
     *
     * @param text The String to search for the macros
     * @return Returns a String with the macros removed and the defaultValues shown
     */
    private String clearUnusedMacro(String text) {
        // Each {{...}} is matched separately thanks to the lazy quantifier.
        Pattern p = Pattern.compile("\\{\\{.*?\\}\\}");
        Matcher m = p.matcher(text);
        while (m.find()) {
            String match = m.group();
            if (match.contains("=")) {
                // Takes the text between the first "=" and the first "}". {{name:default=Guest}}
                // gives Guest, and a default containing "=" keeps everything after the first one.
                String value = match.substring(match.indexOf("=") + 1, match.indexOf("}"));
                text = text.replaceAll(Pattern.quote(match), Matcher.quoteReplacement(value));
            }
        }
        // Macros without "=" are removed entirely.
        return text.replaceAll(p.pattern(), "");
    }
}
