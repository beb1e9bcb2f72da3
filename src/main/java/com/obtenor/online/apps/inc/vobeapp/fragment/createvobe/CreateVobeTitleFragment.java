/*
 * Edits the title of a vobe as one step of the creation flow and offers canned titles and promo
 * templates to pick from. onResume rebuilds the template map from numbered string resources, fills
 * the text field from the poll record and shows who the vobe is with. Typing a promo keyword into
 * a new vobe swaps the template list for the matched promos. Pressing Done or Enter, tapping the
 * continue button or picking a plain template writes the field's text into the poll record and
 * calls the listener's onContinue. Picking a template that matches a promo starts that promo poll
 * instead. The keyboard is hidden on continue and on pause.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.createvobe;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.polloptions.Template;
import com.obtenor.online.apps.inc.vobeapp.fragment.polloptions.TemplateListRecordAdapter;
import com.obtenor.online.apps.inc.vobeapp.promo.Promo;
import com.obtenor.online.apps.inc.vobeapp.promo.PromoHelper;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.GetCompletionProposalsTask;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.EmojiconUtils;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.EmojiconEditText;
import com.obtenor.online.apps.inc.vobeapp.view.TextWatcherAdapter;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

import github.ankushsachdeva.emojicon.EmojiconsPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateVobeTitleFragment extends CreateVobeFragment {
    
    /**
     * Treats IME Done, or a hardware Enter key-down for any other action, as continue; everything
     * else returns false, so the editor keeps its default handling.
     */
    private class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean done = false;

            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE: 
                    done = true;
                    break;
                default:
                    if (event != null) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            // hit enter
                            done = true;
                        }
                    }
                    break;
            }

            if (done) {
                doContinue();
            }

            return done;
        }

    }

    private static final Logger LOGGER = Logger.getLogger(CreateVobeTitleFragment.class);

    private EmojiconEditText editText;
    private TextView newVobeWithTitle;
    private TemplateListRecordAdapter adapter;
    private EmojiconsPopup emojiconsPopup;
    private Map<String, Template> templates;
    private View showTemplatesButton;
    private RecyclerView templateList;

    @Override
    protected void doContinue() {
        // Requires a poll record to be set. The title is saved before the listener runs, so the
        // next step sees it.
        getPollRecord().setTitle(editText.getText().toString());
        hideSoftKeyboard();
        super.doContinue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View contentView = inflater.inflate(R.layout.fragment_create_vobe_title, container, false);

        newVobeWithTitle = (TextView) ViewUtils.findViewById(contentView, R.id.newVobeWithTitle);

        View continueButton = ViewUtils.findViewById(contentView, R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doContinue();
            }
        });

        editText = (EmojiconEditText) ViewUtils.findViewById(contentView, R.id.newVobeEditText);
        editText.setOnEditorActionListener(new EditorActionListener());
        editText.addTextChangedListener(new TextWatcherAdapter() {
            // Counts small edits for the whole life of the watcher and is never reset, so after
            // the second small edit every later one is logged.
            int minimalChanges;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);

                // log larger changes right away, small ones only from the second one on
                boolean handleChange = false;
                // Example: typing 'a' (count 1) only raises the counter to 1 and the next
                // keystroke is logged, while pasting 'hello' (count 5) is logged at once;
                // deletions have count 0 and count as small.
                if (count <= 2) {
                    minimalChanges++;
                    if (minimalChanges >= 2) {
                        handleChange = true;
                    }
                } else {
                    handleChange = true;
                }

                if (handleChange) {
                    LOGGER.i("editText.onTextChanged() " + s);
                }

                // Only new vobes get promo suggestions; when no promo matches, the list shown so
                // far is left unchanged.
                if (isNewVobe()) {
                    List<Promo> promoList  = PromoHelper.getMatchedPromosByKeyword(s.toString());
                    if (!promoList.isEmpty()) {
                        templates.clear();
                        templates.putAll(PromoHelper.getTemplateMap(getActivity(), promoList));
                        adapter.setTemplateList(PromoHelper.getTemplateIdList(promoList), templates);
                    }
                }
            }
        });
        
        // Shows the keyboard on entry and resizes the window around it, so the title field stays
        // visible while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        editText.setImeActionLabel(getString(R.string.done), EditorInfo.IME_ACTION_DONE);

        View clearButton = ViewUtils.findViewById(contentView, R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
            }
        });
        
        templateList = (RecyclerView) ViewUtils.findViewById(contentView, R.id.templateList);
        showTemplatesButton = ViewUtils.findViewById(contentView, R.id.showTemplatesButton);
        showTemplatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The template list starts GONE; this fades it in and closes the keyboard so the
                // list gets the screen space.
                AnimatorUtils.crossfade(showTemplatesButton, templateList); 
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });

        templateList.setHasFixedSize(true);
        templateList.setVisibility(View.GONE);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        templateList.setLayoutManager(layoutManager);

        adapter = new TemplateListRecordAdapter(
                getActivity(), 
                new TemplateListRecordAdapter.RecordClickListener() {
                    @Override
                    public void onRecordClick(View itemView, String templateId) {
                        GoogleAnalytics.trackButtonPress("vobe_options_select_template");
                        // The id is looked up in whichever map is current: the resource templates,
                        // or the promo ones put there by the text watcher.
                        Template template = templates.get(templateId);
                        replaceTitle(template.title);
                        // For a new vobe, a promo title creates the promo poll and skips
                        // doContinue; otherwise doContinue saves the just-replaced title into the
                        // poll record.
                        if (isNewVobe()) {
                            Promo promo = PromoHelper.getMatchedPromoByTitle(template.title);
                            if (promo != null) {
                                PromoHelper.createPromoPoll(getActivity(), promo);
                                return;
                            }
                        }
                        doContinue();
                    }
                }
        );

        templateList.setAdapter(adapter);

        initEmoticons(contentView, editText);

        return contentView;
    }

    private void initEmoticons(View contentView, EmojiconEditText messageEditText) {
        ImageButton toggleEmoticonButton = (ImageButton) ViewUtils.findViewById(contentView, R.id.emoticon_button);
        emojiconsPopup = EmojiconUtils.initEmojiconEditText(getActivity(), contentView, messageEditText, toggleEmoticonButton);
        emojiconsPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
                // not interested.
            }

            @Override
            public void onKeyboardClose() {
                // Closing the keyboard also closes the emoji popup, so the popup is not left open
                // on its own.
                if (emojiconsPopup.isShowing())
                    emojiconsPopup.dismiss();
            }
        });
    }

    private void initTemplates(Context context) {
        Resources resources = context.getResources();

        List<String> templateIdList = new ArrayList<>();
        // A new map is built on each call, which drops any promo templates the text watcher had
        // installed.
        templates = new HashMap<>();

        // Reads template_title_1, template_title_2 and so on until getIdentifier returns 0 for a
        // missing name, so the numbers must be consecutive: with titles 1, 2 and 4, only the first
        // two are loaded.
        int i = 1;
        while (true) {

            String id = "template_title_" + i;
            int resourceId = resources.getIdentifier(id, "string", "com.obtenor.online.apps.inc.vobeapp");
            if (resourceId == 0) 
                break;

            Template template = new Template();
            template.templateId = id;
            template.title = resources.getString(resourceId);

            templateIdList.add(id);
            templates.put(id, template);

            i++;
        }

        adapter.setTemplateList(templateIdList, templates);

        // new Handler() binds to the calling thread's looper, which is the main thread when this
        // is reached from onResume; the task receives that handler together with the adapter.
        TaskQueueManager.getInstance().addToQueue(new GetCompletionProposalsTask(context, new Handler(), adapter));
    }

    public void replaceTitle(String newTitle) {
        // Clearing first and then appending leaves only the new title; a null title just empties
        // the field.
        editText.setText("");
        if (newTitle != null) {
            editText.append(newTitle);
        }
        editText.requestFocus();
    }

    private void hideSoftKeyboard() {
        ViewUtils.hideSoftKeyboard(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        hideSoftKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Templates must be rebuilt before setText, because setText fires the text watcher, which
        // uses the templates map and the adapter.
        initTemplates(getActivity());
        editText.setText(getPollRecord().getTitle());

        // Participant names are joined with ", " (e.g. "A, B") into the new_vobe_with_title
        // string; with no participants a fixed string is shown.
        if (hasParticipantUserRecords()) {
            List<String> userNames = new ArrayList<>(getParticipantUserRecords().size());
            for (UserRecord userRecord : getParticipantUserRecords()) {
                userNames.add(userRecord.getName());
            }
            newVobeWithTitle.setText(
                    getResources().getString(R.string.new_vobe_with_title, TextUtils.join(", ", userNames))
            );
        } else {
            newVobeWithTitle.setText(R.string.new_vobe_without_title);
        }

    }

}
