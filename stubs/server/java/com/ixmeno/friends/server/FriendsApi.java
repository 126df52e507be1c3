// Stand-in for the Friends server's API (POST /friends/api): users, questions, themes, forms,
// replies and shares, kept in memory for one run. Test source only; it speaks JSON, not app classes.
package com.ixmeno.friends.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the "friends.*" actions. Every public method is synchronized, so one lock guards the
 * whole state. Times are epoch milliseconds, as the app's clock gives them.
 */
public class FriendsApi {
	/** Number of QuestionTypes constants in the app (TYPE_NONE .. TYPE_BOOL). */
	private static final int QUESTION_TYPES = 9;
	private static final int TYPE_TEXT = 1;

	private final String sShareBase;
	private final List<JSONObject> aStdQuestions;
	private final List<JSONObject> aThemes;
	private final int nFirstUserQuestionId;

	private final Map<String, Integer> mAccounts = new LinkedHashMap<>();      // provider|user_id -> uid
	private final Map<Integer, JSONObject> mUsers = new LinkedHashMap<>();     // uid -> user
	private final Map<Integer, JSONObject> mUserQuestions = new LinkedHashMap<>(); // id -> question
	private final Map<Integer, Integer> mQuestionOwner = new LinkedHashMap<>(); // question id -> uid
	private final Map<Integer, JSONObject> mForms = new LinkedHashMap<>();     // id -> form
	private final Map<Integer, Integer> mFormOwner = new LinkedHashMap<>();    // form id -> uid
	private final Map<String, JSONObject> mReplies = new LinkedHashMap<>();    // key -> reply
	private int nNextUid, nNextQuestionId, nNextFormId;

	public FriendsApi(String sShareBase) {
		this.sShareBase = sShareBase;
		aStdQuestions = loadArray("/questions.json");
		aThemes = loadArray("/themes.json");
		int nMax = 0;
		for (JSONObject o : aStdQuestions)
			nMax = Math.max(nMax, o.optInt("id"));
		nFirstUserQuestionId = nMax + 1;
		reset();
	}

	/** Forgets every user, user question, form and reply; counters start again. */
	public synchronized void reset() {
		mAccounts.clear();
		mUsers.clear();
		mUserQuestions.clear();
		mQuestionOwner.clear();
		mForms.clear();
		mFormOwner.clear();
		mReplies.clear();
		nNextUid = 1;
		nNextQuestionId = nFirstUserQuestionId;
		nNextFormId = 1;
	}

	/** Answers one message of a packet; errors come back as {a, error}. */
	public synchronized JSONObject handle(JSONObject oMsg) throws JSONException {
		String sAction = oMsg.optString("a");
		try {
			switch (sAction) {
				case "friends.user.info":     return userInfo(oMsg);
				case "friends.questions.get": return questionsGet(oMsg);
				case "friends.question.add":  return questionAdd(oMsg);
				case "friends.themes.get":    return themesGet(oMsg);
				case "friends.form.add":      return formAdd(oMsg);
				case "friends.forms.get":     return formsGet(oMsg);
				case "friends.form.get":      return formGet(oMsg);
				case "friends.form.share":    return formShare(oMsg);
				case "friends.answer.add":    return answerAdd(oMsg);
				case "friends.answers.get":   return answersGet(oMsg);
				case "friends.answer.get":    return answerGet(oMsg);
				default: throw new ApiError("unknown action");
			}
		} catch (ApiError e) {
			return answer(sAction).put("error", e.getMessage());
		}
	}

	// ---- users ----

	private JSONObject userInfo(JSONObject oMsg) throws JSONException {
		String sProvider = oMsg.optString("provider", "");
		String sUserId = oMsg.optString("user_id", "");
		if (sProvider.isEmpty() || sUserId.isEmpty())
			throw new ApiError("provider and user_id are required");
		String sAccount = sProvider + "|" + sUserId;
		Integer nUid = mAccounts.get(sAccount);
		if (nUid == null) {
			nUid = nNextUid++;
			mAccounts.put(sAccount, nUid);
		}
		JSONObject oUser = new JSONObject()
				.put("uid", nUid.intValue())
				.put("provider", sProvider)
				.put("user_id", sUserId)
				.put("name", oMsg.optString("name", ""))
				.put("mail", oMsg.optString("mail", ""))
				.put("photo", oMsg.optString("photo", ""));
		mUsers.put(nUid, oUser);
		return answer(oMsg).put("uid", nUid.intValue());
	}

	// ---- questions ----

	private JSONObject questionsGet(JSONObject oMsg) throws JSONException {
		long nTs = oMsg.optLong("ts", 0);
		int nUid = oMsg.optInt("uid", -1);
		JSONArray aItems = new JSONArray();
		for (JSONObject o : aStdQuestions)
			if (o.optLong("created") >= nTs)
				aItems.put(copy(o));
		for (Map.Entry<Integer, JSONObject> e : mUserQuestions.entrySet())
			if (mQuestionOwner.get(e.getKey()) == nUid)
				aItems.put(copy(e.getValue()));
		return answer(oMsg).put("items", aItems);
	}

	private JSONObject questionAdd(JSONObject oMsg) throws JSONException {
		int nUid = requireUid(oMsg);
		JSONObject oIn = oMsg.optJSONObject("question");
		if (oIn == null)
			throw new ApiError("question is required");
		String sText = oIn.optString("text", "").trim();
		if (sText.isEmpty())
			throw new ApiError("question text is empty");
		String sKey = oMsg.optString("key", oIn.optString("key", ""));
		if (sKey.isEmpty())
			throw new ApiError("key is required");
		int nType = oIn.optInt("type", TYPE_TEXT);
		if (nType <= 0 || nType >= QUESTION_TYPES)
			nType = TYPE_TEXT;

		// The same key from the same user is a resend: it keeps its id.
		Integer nId = null;
		for (Map.Entry<Integer, JSONObject> e : mUserQuestions.entrySet())
			if (mQuestionOwner.get(e.getKey()) == nUid && e.getValue().optString("key").equals(sKey))
				nId = e.getKey();
		if (nId == null) {
			nId = nNextQuestionId++;
			mQuestionOwner.put(nId, nUid);
		}
		JSONObject oQuestion = new JSONObject()
				.put("id", nId.intValue())
				.put("key", sKey)
				.put("text", sText)
				.put("type", nType)
				.put("created", System.currentTimeMillis())
				.put("editable", true);
		mUserQuestions.put(nId, oQuestion);
		return answer(oMsg).put("id", nId.intValue()).put("key", sKey).put("question", copy(oQuestion));
	}

	// ---- themes ----

	private JSONObject themesGet(JSONObject oMsg) throws JSONException {
		long nTs = oMsg.optLong("ts", 0);
		JSONArray aItems = new JSONArray();
		for (JSONObject o : aThemes)
			if (o.optLong("ts") >= nTs)
				aItems.put(copy(o));
		return answer(oMsg).put("items", aItems);
	}

	// ---- forms ----

	private JSONObject formAdd(JSONObject oMsg) throws JSONException {
		int nUid = requireUid(oMsg);
		JSONObject oIn = oMsg.optJSONObject("form");
		if (oIn == null)
			throw new ApiError("form is required");
		long nNow = System.currentTimeMillis();
		int nId = oIn.optInt("id", 0);
		String sKey = oIn.optString("key", "");
		JSONObject oForm;
		if (nId > 0) {
			oForm = ownForm(nUid, nId);
		} else {
			// A new form sent again with the same key (lost answer) gets the same form back.
			oForm = null;
			if (!sKey.isEmpty())
				for (Map.Entry<Integer, JSONObject> e : mForms.entrySet())
					if (mFormOwner.get(e.getKey()) == nUid && sKey.equals(e.getValue().optString("key")))
						oForm = e.getValue();
			if (oForm == null) {
				nId = nNextFormId++;
				long nCreated = oIn.optLong("ts", 0);
				oForm = new JSONObject()
						.put("id", nId)
						.put("key", sKey)
						.put("ts", nCreated > 0 ? nCreated : nNow)
						.put("share_count", 0)
						.put("answer_count", 0)
						.put("sent", 1)
						.put("url", sShareBase + nId);
				mForms.put(nId, oForm);
				mFormOwner.put(nId, nUid);
			}
		}
		oForm.put("title", oIn.optString("title", ""));
		oForm.put("theme", oIn.optInt("theme", 0));
		oForm.put("arc", oIn.optInt("arc", 0) == 1 ? 1 : 0);
		JSONArray aQuestions = new JSONArray();
		JSONArray aIn = oIn.optJSONArray("questions");
		if (aIn != null)
			for (int i = 0; i < aIn.length(); i++)
				aQuestions.put(aIn.optString(i));
		oForm.put("questions", aQuestions);
		oForm.put("uts", nNow);
		return answer(oMsg).put("id", oForm.getInt("id")).put("url", oForm.getString("url"))
				.put("key", oForm.optString("key"));
	}

	private JSONObject formsGet(JSONObject oMsg) throws JSONException {
		int nUid = oMsg.optInt("uid", -1);
		long nTs = oMsg.optLong("ts", 0);
		JSONArray aItems = new JSONArray();
		for (Map.Entry<Integer, JSONObject> e : mForms.entrySet())
			if (mFormOwner.get(e.getKey()) == nUid && e.getValue().optLong("uts") >= nTs)
				aItems.put(new JSONObject().put("id", e.getKey().intValue()).put("uts", e.getValue().optLong("uts")));
		return answer(oMsg).put("items", aItems);
	}

	private JSONObject formGet(JSONObject oMsg) throws JSONException {
		JSONObject oForm = ownForm(oMsg.optInt("uid", -1), oMsg.optInt("id", -1));
		return answer(oMsg).put("form", formJson(oForm));
	}

	private JSONObject formShare(JSONObject oMsg) throws JSONException {
		JSONObject oForm = ownForm(oMsg.optInt("uid", -1), oMsg.optInt("id", -1));
		int nCount = oMsg.optInt("count", 0);
		if (nCount <= 0)
			throw new ApiError("count must be positive");
		oForm.put("share_count", oForm.optInt("share_count") + nCount);
		oForm.put("uts", System.currentTimeMillis());
		return answer(oMsg).put("id", oForm.getInt("id")).put("share_count", oForm.getInt("share_count"));
	}

	// ---- replies ----

	/**
	 * A friend's reply, as the respondent sends it:
	 * {a, id: form id, name, photo, answers: [{id: question id, type, text}]}.
	 * No uid is needed; a registered replier may add "uid".
	 */
	private JSONObject answerAdd(JSONObject oMsg) throws JSONException {
		int nFormId = oMsg.optInt("id", oMsg.optInt("fid", -1));
		JSONObject oForm = mForms.get(nFormId);
		if (oForm == null)
			throw new ApiError("form not found");
		JSONArray aIn = oMsg.optJSONArray("answers");
		if (aIn == null)
			throw new ApiError("answers are required");

		JSONArray aFormQuestions = oForm.getJSONArray("questions");
		JSONArray aAnswers = new JSONArray();
		for (int i = 0; i < aIn.length(); i++) {
			JSONObject oA = aIn.optJSONObject(i);
			if (oA == null || !oA.has("id"))
				continue;
			int nQid = oA.optInt("id");
			if (!contains(aFormQuestions, String.valueOf(nQid)))
				continue; // not a question of this form
			int nType = oA.optInt("type", questionType(nQid));
			if (nType <= 0 || nType >= QUESTION_TYPES)
				nType = TYPE_TEXT;
			aAnswers.put(new JSONObject().put("id", nQid).put("type", nType).put("text", oA.optString("text", "")));
		}

		String sKey = UUID.randomUUID().toString();
		JSONObject oReply = new JSONObject()
				.put("key", sKey)
				.put("fid", nFormId)
				.put("ts", System.currentTimeMillis())
				.put("user_uid", oMsg.optInt("uid", 0))
				.put("user_name", oMsg.optString("name", ""))
				.put("user_photo", oMsg.optString("photo", ""))
				.put("answers", aAnswers);
		mReplies.put(sKey, oReply);
		oForm.put("answer_count", oForm.optInt("answer_count") + 1);
		oForm.put("uts", System.currentTimeMillis());
		return answer(oMsg).put("key", sKey).put("fid", nFormId).put("ts", oReply.getLong("ts"));
	}

	private JSONObject answersGet(JSONObject oMsg) throws JSONException {
		JSONObject oForm = ownForm(oMsg.optInt("uid", -1), oMsg.optInt("id", -1));
		int nFormId = oForm.getInt("id");
		JSONArray aItems = new JSONArray();
		for (JSONObject o : mReplies.values())
			if (o.optInt("fid") == nFormId)
				aItems.put(copy(o));
		return answer(oMsg).put("id", nFormId).put("items", aItems);
	}

	/** One reply, both as items:[reply] (the list convention) and as reply. */
	private JSONObject answerGet(JSONObject oMsg) throws JSONException {
		JSONObject oReply = mReplies.get(oMsg.optString("key", ""));
		if (oReply == null)
			throw new ApiError("reply not found");
		ownForm(oMsg.optInt("uid", -1), oReply.optInt("fid"));
		return answer(oMsg).put("items", new JSONArray().put(copy(oReply))).put("reply", copy(oReply));
	}

	// ---- readers for tests ----

	public synchronized List<JSONObject> getUsers() {
		return copies(mUsers.values());
	}

	public synchronized JSONObject getUser(int nUid) {
		return copyOrNull(mUsers.get(nUid));
	}

	public synchronized List<JSONObject> getUserQuestions(int nUid) {
		List<JSONObject> aRes = new ArrayList<>();
		for (Map.Entry<Integer, JSONObject> e : mUserQuestions.entrySet())
			if (mQuestionOwner.get(e.getKey()) == nUid)
				aRes.add(copy(e.getValue()));
		return aRes;
	}

	public synchronized List<JSONObject> getStandardQuestions() {
		return copies(aStdQuestions);
	}

	public synchronized List<JSONObject> getThemes() {
		return copies(aThemes);
	}

	/** The form as friends.form.get serves it, or null. */
	public synchronized JSONObject getForm(int nId) {
		JSONObject o = mForms.get(nId);
		return o == null ? null : formJson(o);
	}

	public synchronized List<JSONObject> getForms(int nUid) {
		List<JSONObject> aRes = new ArrayList<>();
		for (Map.Entry<Integer, JSONObject> e : mForms.entrySet())
			if (mFormOwner.get(e.getKey()) == nUid)
				aRes.add(formJson(e.getValue()));
		return aRes;
	}

	public synchronized int getShareCount(int nFormId) {
		JSONObject o = mForms.get(nFormId);
		return o == null ? -1 : o.optInt("share_count");
	}

	public synchronized JSONObject getReply(String sKey) {
		return copyOrNull(mReplies.get(sKey));
	}

	// ---- helpers ----

	private static class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;

		ApiError(String sMessage) {
			super(sMessage);
		}
	}

	private static JSONObject answer(JSONObject oMsg) throws JSONException {
		return answer(oMsg.optString("a"));
	}

	private static JSONObject answer(String sAction) throws JSONException {
		return new JSONObject().put("a", sAction);
	}

	private static int requireUid(JSONObject oMsg) {
		int nUid = oMsg.optInt("uid", -1);
		if (nUid <= 0)
			throw new ApiError("uid is required");
		return nUid;
	}

	/** The form if it exists and belongs to nUid. */
	private JSONObject ownForm(int nUid, int nId) {
		JSONObject oForm = mForms.get(nId);
		if (oForm == null)
			throw new ApiError("form not found");
		if (mFormOwner.get(nId) != nUid)
			throw new ApiError("not your form");
		return oForm;
	}

	private JSONObject formJson(JSONObject oForm) {
		JSONObject o = copy(oForm);
		if (o.optInt("theme") == 0)
			o.remove("theme");
		if (o.optString("key").isEmpty())
			o.remove("key");
		return o;
	}

	private int questionType(int nId) {
		for (JSONObject o : aStdQuestions)
			if (o.optInt("id") == nId)
				return o.optInt("type", TYPE_TEXT);
		JSONObject o = mUserQuestions.get(nId);
		return o == null ? TYPE_TEXT : o.optInt("type", TYPE_TEXT);
	}

	private static boolean contains(JSONArray a, String s) {
		for (int i = 0; i < a.length(); i++)
			if (s.equals(a.optString(i)))
				return true;
		return false;
	}

	static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject copyOrNull(JSONObject o) {
		return o == null ? null : copy(o);
	}

	private static List<JSONObject> copies(Iterable<JSONObject> aSrc) {
		List<JSONObject> aRes = new ArrayList<>();
		for (JSONObject o : aSrc)
			aRes.add(copy(o));
		return aRes;
	}

	/** Reads the "items" array of a class path resource such as "/questions.json". */
	private List<JSONObject> loadArray(String sName) {
		try (InputStream in = getClass().getResourceAsStream(sName)) {
			if (in == null)
				throw new IllegalStateException("missing resource " + sName + " on the class path");
			JSONArray a = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items");
			List<JSONObject> aRes = new ArrayList<>();
			for (int i = 0; i < a.length(); i++)
				aRes.add(a.getJSONObject(i));
			return aRes;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot load " + sName, e);
		}
	}
}
