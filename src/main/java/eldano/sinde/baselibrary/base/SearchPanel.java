/*
 * Builds a full-screen search overlay from a layout and adds it to, or removes it from, a
 * NavigationActivity. Typed text reaches the SuggestionProvider in one of two ways. With
 * suggestions on, each keystroke runs search, which asks the provider for an adapter on a
 * background thread and applies it on the UI thread. Otherwise the IME search action either runs
 * that search or, in direct-search mode, passes the raw text to choose. A tapped row also goes to
 * choose, and a true result closes the panel. The cancel text and the content area close it too.
 */
package eldano.sinde.baselibrary.base;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eldano.sinde.baselibrary.R;

/**
 * A search panel that is brought up when search function is triggered.
 * When the panel is closed, it will be dismissed completely.
 *
 * @see SearchPanel.SuggestionProvider
 *
 */
public class SearchPanel {
    /**
     * suggest builds the adapter for the result list from a non-empty query and runs off the UI
     * thread. choose receives either a list item or, in direct-search mode, the typed String;
     * returning true closes the panel and hides the keyboard.
     */
    public interface SuggestionProvider {
        BaseAdapter suggest(String query);
        boolean choose(Object selected);
    }

    private NavigationActivity activity;
    private LayoutInflater inflater;
    private InputMethodManager inputMethodManager;

    private View rootView;
    private ImageView deleteButton;
    private EditText searchEditText;
    private RelativeLayout contentLayout;
    private ListView resultList;
    private TextView cancelView;

    private SuggestionProvider suggestionProvider;
    /**
     * suggestEnabled decides whether every text change queries the provider. directSearch makes
     * the IME search action hand the typed text straight to choose instead of listing suggestions.
     */
    private boolean suggestEnabled = true;
    private boolean directSearch = false;

    public SearchPanel(NavigationActivity activity, boolean directSearch) {
        this.activity = activity;
        this.directSearch = directSearch;
        this.inflater = LayoutInflater.from(activity);
        this.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the activity's keyboard hidden by default, so it only appears through the explicit
        // showSoftInput call in show.
        this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        initViews();
    }

    private Thread searchThread = null;
    /**
     * Runs on the UI thread from the listeners. Null or whitespace-only input hides the list and
     * the delete button and starts nothing. Any other input shows both views and starts a fresh
     * thread for each call.
     */
    private final synchronized void search(String q) {
        if (q == null || q.trim().equalsIgnoreCase("")) {
            resultList.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            return;
        }

        resultList.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        // The thread's run method never checks for interruption, so a stale result is dropped only
        // by the searchThread check in the posted runnable.
        if (searchThread != null) {
            try {
                searchThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final String keyword = q;
        searchThread = new Thread() {
            @Override
            public void run() {
                // suggestionProvider must be set before any non-empty search. The adapter is
                // applied through the activity's handler because views may only be touched on the
                // UI thread. A null adapter keeps the current list, and so does a newer search.
                final BaseAdapter adapter = suggestionProvider.suggest(keyword);
                final Thread self = this;
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(adapter!=null && searchThread == self) {
                            resultList.setAdapter(adapter);
                        }
                    }
                });
            }
        };
        searchThread.start();
    }

    private void initViews() {
        // Inflated with no parent. Layout params are set later, in getView or show, to fill a
        // RelativeLayout.
        rootView = inflater.inflate(R.layout.activity_search, null);
        // The view tv1 is made visible only on API 19 and above; on older versions it keeps its
        // layout visibility.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rootView.findViewById(R.id.tv1).setVisibility(View.VISIBLE);
        }
        rootView.setTag("SearchActivity");

        searchEditText = (EditText) rootView.findViewById(R.id.searchET);
        cancelView = (TextView) rootView.findViewById(R.id.cancelTV);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.activity_search_contentRL);
        resultList = (ListView) rootView.findViewById(R.id.activity_search_contentLV);

        deleteButton = (ImageView) rootView.findViewById(R.id.deleteIV);

        // setText("") already fires onTextChanged, which may call search with an empty string. The
        // explicit search(null) still hides the list and the button when suggestions are off or no
        // provider is set.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setText("");
                search(null);
            }
        });
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The selected object is the adapter's item at the tapped position. If choose
                // returns false, the panel stays open and the list is unchanged.
                if (suggestionProvider != null) {
                    Object selected = adapterView.getItemAtPosition(pos);
                    boolean handled = suggestionProvider.choose(selected);
                    if (handled) {
                        activity.removeView(rootView);
                        hideKeyboard();
                    }
                }
            }
        });

        cancelView.setOnClickListener(closeListener);
        contentLayout.setOnClickListener(closeListener);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // IME_ACTION_UNSPECIFIED has the same value as IME_NULL, so an Enter key press
                // counts as a search as well as the keyboard's search button. Returning true
                // consumes the action in both modes.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (SearchPanel.this.directSearch) {
                        String selection = textView.getText().toString();
                        // Blank text is ignored in direct-search mode. The panel stays open
                        // whenever choose returns false.
                        if (suggestionProvider != null && (selection != null && !selection.trim().equalsIgnoreCase(""))) {
                            boolean handled = suggestionProvider.choose(selection);
                            if (handled) {
                                hideKeyboard();
                                activity.removeView(rootView);
                            }
                        }
                        return true;
                    } else {
                        hideKeyboard();
                        search(textView.getText().toString());
                        return true;
                    }
                }
                return false;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // With suggestions on, search also manages the delete button. With them off, only
                // the button's visibility follows the text, and the list changes only on the
                // search action.
                if (suggestEnabled) {
                    if (suggestionProvider != null) {
                        search(charSequence.toString());
                    }
                } else {
                    String keyword = charSequence.toString();
                    if (keyword != null && !keyword.trim().equalsIgnoreCase("")) {
                        deleteButton.setVisibility(View.VISIBLE);
                    } else {
                        deleteButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.removeView(rootView);
            hideKeyboard();
        }
    };

    private void hideKeyboard() {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // The keyboard is hidden only when the window's soft-input mode is not STATE_HIDDEN and
        // some view has focus, since its window token is needed.
        if (params.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (activity.getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * The root fills its RelativeLayout parent.
     */
    public View getView() {
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.rootView.setLayoutParams(lp);
        return this.rootView;
    }

    /**
     * Passing suggest as false leaves list updates to the IME search action alone.
     */
    public void setSuggestionProvider(SuggestionProvider provider, boolean suggest) {
        this.suggestionProvider = provider;
        this.suggestEnabled = suggest;
    }

    public void show() {
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.rootView.setLayoutParams(lp);
        this.activity.addView(this.rootView);
        // Focus, input type, IME option and the keyboard request are applied 300 ms later through
        // the activity handler, after addView has attached the root.
        this.activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchEditText.setFocusable(true);
                searchEditText.requestFocus();
                searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                inputMethodManager.showSoftInput(searchEditText, 0);
            }
        }, 300);
    }
}
