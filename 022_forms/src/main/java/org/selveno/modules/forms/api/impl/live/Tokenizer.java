/*
 * Issues and checks per-display CSRF tokens kept in the HTTP session. generateToken gives the form
 * a random token and stores, under the display id, a SHA-1 hash of the session salt, the hash of
 * the form's concatenated input names and that token. verifyToken recomputes the same hash from
 * the submitted token and compares the two. It then replaces the stored value with a random hash,
 * so each issued token can pass once. generateToken must have run in the same session before
 * verifyToken can succeed.
 */
package org.selveno.modules.forms.api.impl.live;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.selveno.modules.forms.formserialization.models.Field;
import org.selveno.modules.forms.formserialization.models.Form;
import org.selveno.modules.forms.formserialization.models.Step;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tokenizer {

    private static final Logger logger = LoggerFactory.getLogger(Tokenizer.class);
    private final String CSRF_TOKENS = "ffCSRFTokens";
    private final String SALT = "ffSalt";

    public void generateToken(HttpServletRequest request, Form form, String formDisplayId) {
        // Tokens are keyed by display id, so several forms can be open in one session; generating
        // again for the same display overwrites its earlier entry.
        Map<String, String> tokens = (Map<String, String>) request.getSession().getAttribute(CSRF_TOKENS);
        if (tokens == null) {
            tokens = new HashMap<String, String>();
        }
        // Binds the token to the form's input names, so a form whose inputs changed between
        // rendering and submission produces a different hash.
        String fieldsHash = hashValue(formNamesToString(form));
        String token = hashValue(UUID.randomUUID().toString());

        String salt;
        // The salt is created once per session and reused for all later tokens.
        if (request.getSession().getAttribute(SALT) == null) {
            salt = UUID.randomUUID().toString();
            request.getSession().setAttribute(SALT, salt);
        } else {
            salt = (String) request.getSession().getAttribute(SALT);
        }

        // With salt s, field hash h and token t, the session holds sha1(s + h + t); only t itself
        // is handed to the client.
        String inSessionToken = hashValue(salt + fieldsHash + token);
        tokens.put(formDisplayId, inSessionToken);
        request.getSession().setAttribute(CSRF_TOKENS, tokens);
        form.setToken(token);
    }

    public boolean verifyToken(HttpServletRequest request, String token, Form form, String formDisplayId) {
        String salt = (String) request.getSession().getAttribute(SALT);
        String userHash = hashValue(salt + hashValue(formNamesToString(form)) + token);

        Map<String, String> tokens = (Map<String, String>) request.getSession().getAttribute(CSRF_TOKENS);
        // With no stored tokens the check fails, and the map is still seeded for this display.
        if ((tokens == null) || (tokens.isEmpty())) {
            resetInSessionToken(request, tokens, formDisplayId);
            return false;
        }

        String inSessionHash = tokens.get(formDisplayId);
        // The stored entry is replaced before the comparison, so a second submission with the same
        // token fails.
        resetInSessionToken(request, tokens, formDisplayId);
        return userHash.equals(inSessionHash);
    }

    private void resetInSessionToken(HttpServletRequest request, Map<String, String> tokens, String formId) {
        if (tokens == null) {
            tokens = new LinkedHashMap<String, String>();
        }
        // Stores a random hash that no client holds, invalidating the previous value for this
        // display.
        tokens.put(formId, hashValue(UUID.randomUUID().toString()));
        request.getSession().setAttribute(CSRF_TOKENS, tokens);
    }

    private String hashValue(String value) {
        return DigestUtils.sha1Hex(value);
    }

    /**
     * Concatenates names with no separator, in step order and then input order.
     */
    private String formNamesToString(Form form) {
        String allInputs = "";
        List<Step> steps = form.getSteps();
        for (Step step : steps) {
            List<Field> inputs = step.getInputs();
            for (Field input : inputs) {
                allInputs = allInputs + input.getName();
            }
        }
        return allInputs;
    }
}
