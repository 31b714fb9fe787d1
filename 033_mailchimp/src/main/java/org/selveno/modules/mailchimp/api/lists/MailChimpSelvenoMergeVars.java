/*
 * Keeps two lists of merge-var entries, remote and local, and a noLinked string map. Remote
 * entries are built from raw MailChimp objects by copying the keys of a fresh MergeVars. Reading
 * remote through the getter first strips every entry that is also in local.
 */
package org.selveno.modules.mailchimp.api.lists;

import com.ecwid.mailchimp.MailChimpObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MailChimpSelvenoMergeVars implements Serializable{

	private static final long serialVersionUID = 2501447383383500261L;
	public HashMap<String, String> noLinked;

	 public HashMap<String, String> getNoLinked() {
		return noLinked;
	}

	public void setNoLinked(HashMap<String, String> nolinked) {
		this.noLinked = nolinked;
	}

	public static class MergeVarsLocal extends MailChimpObject {

        @MailChimpObject.Field
        public String key;

        @MailChimpObject.Field
        public String value;

        @MailChimpObject.Field
        public MergeVars vars;

    }

    public List<MergeVarsLocal> remote;

    public List<MergeVarsLocal> local;

    public MailChimpSelvenoMergeVars() {
        this.noLinked = new HashMap<String, String>();
    	this.remote = new ArrayList<MergeVarsLocal>();
        this.local = new ArrayList<MergeVarsLocal>();
    }

    public MailChimpSelvenoMergeVars(List<MailChimpObject> remoteFields)
    {
    	// this() must run first so that remote exists before setRemote appends to it.
    	this();
    	setRemote(remoteFields);
    }

	public List<MergeVarsLocal> getRemote() {
		// removeAll changes the stored list itself. Entries dropped here do not come back if local
		// later changes.
		remote.removeAll(local);
		return remote;
	}

    /**
     * Appends to remote and does not replace it, so entries added earlier stay.
     */
    public void setRemote(List<MailChimpObject> remote) {
    	for(MailChimpObject mcRemote : remote){
    		MergeVarsLocal newLocal = new MergeVarsLocal();
    		newLocal.vars = new MergeVars();
    		// Copies, from mcRemote, only the keys that the new MergeVars reports. The key and
    		// value fields of newLocal stay null.
    		for(String field : newLocal.vars.keySet()){
    			newLocal.vars.put(field,  mcRemote.get(field));
    		}
    		this.remote.add(newLocal);
    	}
	}

	public List<MergeVarsLocal> getLocal() {
		return local;
	}

	public void setLocal(List<MergeVarsLocal> local) {
		this.local = local;
	}

}
