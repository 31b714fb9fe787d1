package org.selveno.modules.formfactory.api.impl.live;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.selveno.modules.formfactory.formserialization.models.Field;
import org.selveno.modules.formfactory.formserialization.models.Form;
import org.selveno.modules.formfactory.formserialization.models.Step;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Issues per-form CSRF tokens and checks them against the session. The client holds one hash and
 * the session holds a further hash of it, and a form's token is only valid while its input names
 * are unchanged.
 */
public class Tokenizer {

    private static final Logger logger = LoggerFactory.getLogger(Tokenizer.class);
    private final String CSRF_TOKENS = "ffCSRFTokens";
    private final String SALT = "ffSalt";

    
    /**
     * This method generates a token based on the names of the fields of a form
     * and stores is in the session together with the form's ID. It also assigns 
     * the token to the form model.
     *    
     * @param request
     * @param form
     * @param formDisplayId
     */
    public void generateToken(HttpServletRequest request, Form form, String formDisplayId) {
        // Tokens are keyed by form display ID, so generating again for the same display replaces
        // that display's earlier token.
        Map<String, String> tokens = (Map<String, String>) request.getSession().getAttribute(CSRF_TOKENS);
        if (tokens == null) {
            tokens = new HashMap<String, String>();
        }
        String salt;
        // One salt per session, created on first use and reused for every form after that.
        if (request.getSession().getAttribute(SALT) == null) {
            salt = UUID.randomUUID().toString();
            request.getSession().setAttribute(SALT, salt);
        } else {
            salt = (String) request.getSession().getAttribute(SALT);
        }
        // The client token is sha1(salt + sha1(names)) and the session value is sha1(salt +
        // clientToken). The server can re-derive both from the form's field names.
        String fieldsHash = hashValue(salt + hashValue(formNamesToString(form)));
        String inSessionToken = hashValue(salt + fieldsHash);

        tokens.put(formDisplayId, inSessionToken);
        // save tokens for all forms 
        request.getSession().setAttribute(CSRF_TOKENS, tokens);
        // save token for this specific form
        form.setToken(fieldsHash);
    }

    /**
     * This method verifies the token sent by the user with the one in session 
     * and with another one generated on the fly based on the names of the form's
     * fields. If the three coincide then the token is returned true, otherwise 
     * false.
     * 
     * @param request
     * @param token
     * @param form
     * @param formDisplayId
     */
    public boolean verifyToken(HttpServletRequest request, String token, Form form, String formDisplayId) {
        // Rehashing the submitted token must give the stored session value. Recomputing from the
        // current field names must give the same value.
        String salt = (String) request.getSession().getAttribute(SALT);
        String userHash = hashValue(salt + token);
        String formHash = hashValue(salt + hashValue(salt + hashValue(formNamesToString(form))));

        Map<String, String> tokens = (Map<String, String>) request.getSession().getAttribute(CSRF_TOKENS);

        if (tokens == null || tokens.isEmpty()) {
            resetInSessionToken(request, tokens, formDisplayId);
            return false;
        } else {
            String inSessionHash = tokens.get(formDisplayId);
            // The entry is replaced with a random hash whether or not the check passes, so each
            // token can be verified only once.
            resetInSessionToken(request, tokens, formDisplayId);
            return (inSessionHash != null && userHash.compareTo(inSessionHash) == 0 && userHash.compareTo(formHash) == 0);
        }
    }

    /**
     * A null map is replaced by a new one, so the session always ends up holding a tokens map.
     */
    private void resetInSessionToken(HttpServletRequest request, Map<String, String> tokens, String formId) {
        if (tokens == null) {
            tokens = new LinkedHashMap<String, String>();
        }
        tokens.put(formId, hashValue(UUID.randomUUID().toString()));
        request.getSession().setAttribute(CSRF_TOKENS, tokens);
    }

    private String hashValue(final String value) {
        return DigestUtils.sha1Hex(value);
    }

    /**
     * Names are joined in step order and then input order, with no separator. Reordering inputs
     * changes the token.
     */
    private String formNamesToString(Form form) {
        String allInputs = "";
        List<Step> steps = form.getSteps();
        for (Step step : steps) {
            List<Field> inputs = step.getInputs();
            // computing input field names
            for (Field input : inputs) {
                allInputs += input.getName();
            }
        }
        return allInputs;
    }
}
