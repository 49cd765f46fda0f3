/*
 * Builds Android widgets on demand, giving each a caller-chosen id, a four-slot tag array from
 * makeTag and, for some types, default text, an icon or layout params, while maxId keeps the
 * highest id seen. createViewByName turns a type name into a call to the matching create method,
 * and createViewWithValue does the same for the one type that needs an extra style value.
 * layoutParamsFor picks params that suit a parent container, applyAttributes feeds key=value text
 * into an AttributeSetter, and translateTypeName maps one name to another. Every view is built
 * with the Context passed to the constructor, so one instance serves one Context.
 */
package app.ui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import app.util.CommonUtils;

import com.iapp.app.AttributeSetter;
import com.iapp.app.RoundImageView;
import com.iapp.app.TabLayout;
import com.iapp.app.x5.WebView;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import pl.droidsonroids.gif.GifImageView;


public class ViewFactory {

    // Largest view id handed out so far
    public int maxId = 0;
    /**
     * Context that every create method passes to its view constructor; only the constructor
     * assigns it.
     */
    private Context context = null;

    /**
     * Only stores the Context; maxId keeps its field initialiser, so each new instance starts
     * counting from 0.
     */
    public ViewFactory(Context context) {
        this.context = context;
    }

    // Decodes an obfuscated string literal
    private static String xorDecode(String encoded) {

        // The output always has as many chars as the input. Each char is transformed according to
        // its position modulo 4, so the pattern repeats every four chars: a five-char input uses
        // slots 0, 1, 2, 3, 0, and the fifth char reuses the first rule.
        StringBuilder builder = new StringBuilder();
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 4) {
                case 0:
                    // Positions 0, 1 and 2 are XORed with their own constant. The char is widened
                    // to int and the result is cast back to char, so only the low 16 bits of each
                    // constant take effect.
                    builder.append((char) (chars[i] ^ 0x2e698));
                    break;
                case 1:
                    builder.append((char) (chars[i] ^ 0x56d741ed));
                    break;
                case 2:
                    builder.append((char) (chars[i] ^ 0xee5ed0d8));
                    break;
                default:
                    // Position 3 is complemented. ~ yields an int and the cast keeps its low 16
                    // bits, so a char 0x0041 becomes 0xFFBE, which is 0xFFFF minus the code.
                    builder.append((char) ~chars[i]);
                    break;
            }
        }
        // The method is static and holds no state, so each call builds a new String. Callers
        // intern the result, which makes equal outputs share one instance; the equals tests
        // elsewhere do not depend on that.
        return builder.toString();
    }

    /**
     * This shows the pattern most create methods follow. The id is set and the tag attached before
     * updateMaxId runs, and the view is returned only afterwards, so maxId already covers every
     * view a create method has returned.
     */
    public NestedScrollView createNestedScrollView(int id) {
        NestedScrollView nestedScrollView = new NestedScrollView(context);
        nestedScrollView.setId(id);
        nestedScrollView.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return nestedScrollView;
    }

    public ProgressBar createHorizontalProgressBar(int id) {
        // The three-argument constructor takes a null attribute set and the horizontal style
        // attribute as its default style, which gives a bar-shaped indicator instead of the
        // default spinning one.
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(id);
        progressBar.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return progressBar;
    }

    public ProgressBar createStyledProgressBar(int id, int style) {
        // style is used as the default style attribute, so it has to be an attribute reference,
        // not a plain number. createViewWithValue reaches this method after parsing that reference
        // from text.
        ProgressBar progressBar = new ProgressBar(context, null, style);
        progressBar.setId(id);
        progressBar.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return progressBar;
    }

    public RadioButton createRadioButton(int id) {
        RadioButton radioButton = new RadioButton(context);
        radioButton.setId(id);
        // The visible text is a string from xorDecode followed by the id in decimal, so id 12
        // shows that string plus "12". The tag's second slot prepends another xorDecode string to
        // that whole text. TextView, Button, CheckBox and EditText repeat this scheme.
        String text = xorDecode("").intern() + id;
        radioButton.setText(text);
        String tag = xorDecode("").intern() + text;
        radioButton.setTag(makeTag(xorDecode("").intern(), tag));
        updateMaxId(id);
        return radioButton;
    }

    public RadioGroup createRadioGroup(int id) {
        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setId(id);
        radioGroup.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return radioGroup;
    }

    public RatingBar createRatingBar(int id) {
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setId(id);
        ratingBar.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return ratingBar;
    }

    public RecyclerView createRecyclerView(int id) {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setId(id);
        recyclerView.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return recyclerView;
    }

    public RelativeLayout createRelativeLayout(int id) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setId(id);
        relativeLayout.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return relativeLayout;
    }

    public RoundImageView createRoundImageView(int id) {
        RoundImageView roundImageView = new RoundImageView(context);
        roundImageView.setId(id);
        // Starts with the platform gallery icon, so the view shows an image before the caller
        // assigns one.
        roundImageView.setImageResource(android.R.drawable.ic_menu_gallery);
        roundImageView.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return roundImageView;
    }

    public ScrollView createScrollView(int id) {
        ScrollView scrollView = new ScrollView(context);
        scrollView.setId(id);
        scrollView.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return scrollView;
    }

    public SeekBar createSeekBar(int id) {
        SeekBar seekBar = new SeekBar(context);
        seekBar.setId(id);
        seekBar.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return seekBar;
    }

    public Spinner createSpinner(int id) {
        Spinner spinner = new Spinner(context);
        spinner.setId(id);
        spinner.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return spinner;
    }

    public SurfaceView createSurfaceView(int id) {
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.setId(id);
        surfaceView.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return surfaceView;
    }

    public SwipeRefreshLayout createSwipeRefreshLayout(int id) {
        SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(context);
        swipeRefreshLayout.setId(id);
        swipeRefreshLayout.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        // This view gets its own params here, full width with content height, before it has a
        // parent. Most create methods leave params unset.
        swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateMaxId(id);
        return swipeRefreshLayout;
    }

    public SwitchCompat createSwitchCompat(int id) {
        SwitchCompat switchCompat = new SwitchCompat(context);
        switchCompat.setId(id);
        switchCompat.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return switchCompat;
    }

    public TabLayout createTabLayout(int id) {
        TabLayout tabLayout = new TabLayout(context);
        tabLayout.setId(id);
        tabLayout.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return tabLayout;
    }

    public TableLayout createTableLayout(int id) {
        TableLayout tableLayout = new TableLayout(context);
        tableLayout.setId(id);
        tableLayout.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        // Column index 1, the second column, is collapsed from the start, so cells placed there
        // stay hidden until the column is expanded again.
        tableLayout.setColumnCollapsed(1, true);
        updateMaxId(id);
        return tableLayout;
    }

    public TableRow createTableRow(int id) {
        TableRow tableRow = new TableRow(context);
        tableRow.setId(id);
        // This is the only create method whose tag value is a literal rather than a string from
        // xorDecode.
        tableRow.setTag(makeTag(xorDecode("").intern(), ""));
        updateMaxId(id);
        return tableRow;
    }

    public TextInputLayout createTextInputLayout(int id) {
        TextInputLayout textInputLayout = new TextInputLayout(context);
        textInputLayout.setId(id);
        textInputLayout.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return textInputLayout;
    }

    public TextView createTextView(int id) {
        TextView textView = new TextView(context);
        textView.setId(id);
        // Same scheme as the radio button: a prefix plus the decimal id as the text, and the tag
        // value is a further prefix plus that text.
        String text = xorDecode("").intern() + id;
        textView.setText(text);
        String tag = xorDecode("").intern() + text;
        textView.setTag(makeTag(xorDecode("").intern(), tag));
        updateMaxId(id);
        return textView;
    }

    public TimePicker createTimePicker(int id) {
        TimePicker timePicker = new TimePicker(context);
        timePicker.setId(id);
        timePicker.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return timePicker;
    }

    public Toolbar createToolbar(int id) {
        Toolbar toolbar = new Toolbar(context);
        toolbar.setId(id);
        toolbar.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        // Width fills the parent, and the height comes from CommonUtils.getActionBarSize for this
        // factory's Context.
        toolbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.getActionBarSize(context)));
        updateMaxId(id);
        return toolbar;
    }

    public VerticalViewPager createVerticalViewPager(int id) {
        VerticalViewPager verticalViewPager = new VerticalViewPager(context);
        verticalViewPager.setId(id);
        verticalViewPager.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        // Like the swipe-refresh layout, this view carries full-width, content-height params from
        // creation.
        verticalViewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateMaxId(id);
        return verticalViewPager;
    }

    public VideoView createVideoView(int id) {
        VideoView videoView = new VideoView(context);
        videoView.setId(id);
        videoView.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return videoView;
    }

    public ViewPager createViewPager(int id) {
        ViewPager viewPager = new ViewPager(context);
        viewPager.setId(id);
        viewPager.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return viewPager;
    }

    public WebView createWebView(int id) {
        WebView webView = new WebView(context);
        webView.setId(id);
        webView.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return webView;
    }

    // Parses key=value entries and applies each to the view; false as soon as one fails
    public boolean applyAttributes(AttributeSetter view, String attributes) {

        // Three replace passes normalise the text before it is split. Each pass sees the output of
        // the ones before it, so their order matters, and the third pass deletes its match
        // outright. A null attributes string throws NullPointerException here, before any
        // attribute is applied.
        attributes = attributes.replace(xorDecode("").intern(), xorDecode("").intern());
        attributes = attributes.replace(xorDecode("").intern(), xorDecode("").intern());
        attributes = attributes.replace(xorDecode("").intern(), "");

        // Each piece between separators is one entry. Entries that start with either of two
        // prefixes from xorDecode are skipped.
        for (String p : attributes.split(xorDecode("").intern())) {
            if (p.startsWith(xorDecode("").intern()) ||
                    p.startsWith(xorDecode("").intern())) {
                continue;
            } else {
                // Only the first '=' splits an entry, so after normalisation Text=a=b gives key
                // "text" and value "a=b". An entry =x gives an empty key, and a piece with no '='
                // is ignored without failing the call.
                int pos = p.indexOf('=');
                if (pos != -1) {
                    String key = p.substring(0, pos);
                    String val = p.substring(pos + 1);
                    try {
                        // The key is lower-cased with the default locale; the value is passed on
                        // unchanged, spaces included.
                        view.setAttribute(key.toLowerCase(), val);
                    } catch (Exception e) {
                        // The first attribute that throws ends the loop and returns false.
                        // Attributes applied before it stay applied, and later entries are never
                        // tried.
                        return false;
                    }
                }
            }
        }
        // Reached when every entry was applied, skipped or ignored, which also covers input with
        // no usable entries at all.
        return true;
    }

    // Maps a type name to its counterpart; null when the name is unknown
    public String translateTypeName(String shortName) {
        // Candidates are tested top to bottom, and the partner of the first equal one is returned.
        // Every candidate is decoded again on each call, so a name that matches nothing walks the
        // whole list. A null shortName throws NullPointerException at the first equals.
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }
        if (shortName.equals(xorDecode("").intern())) {
            return xorDecode("").intern();
        }

        // Null marks a name with no mapping, so callers have to check the result before using it.
        return null;
    }

    /**
     * Returns a new params object whose class matches the parent container. A null parent or child
     * fails every instanceof test and falls through to plain content-size params.
     */
    public ViewGroup.LayoutParams layoutParamsFor(View par, View view) {

        // A TableRow child is tested before any parent, so it always gets TableLayout params from
        // the no-argument constructor, whatever par is.
        if (view instanceof TableRow) {
            return new TableLayout.LayoutParams();
        }

        // TableRow and TableLayout both extend LinearLayout. Their tests must stay above the
        // LinearLayout test, or those parents would get plain LinearLayout params.
        if (par instanceof TableRow) {
            return new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Coordinator, RecyclerView, app bar, collapsing toolbar and Toolbar parents give full
        // width with content height; the containers tested after them give content size both ways.
        if (par instanceof CoordinatorLayout) {
            return new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (par instanceof RecyclerView) {
            return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // AppBarLayout is also a LinearLayout subclass, so this test has to stay above the
        // LinearLayout one too.
        if (par instanceof AppBarLayout) {
            return new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (par instanceof CollapsingToolbarLayout) {
            return new CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (par instanceof Toolbar) {
            return new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        if (par instanceof ConstraintLayout) {
            return new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        if (par instanceof TableLayout) {
            return new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        if (par instanceof RelativeLayout) {
            return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        if (par instanceof DrawerLayout) {
            return new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // This test also catches LinearLayout subclasses not tested above, such as RadioGroup, so
        // children of a radio group get LinearLayout params.
        if (par instanceof LinearLayout) {
            return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // FrameLayout, the scroll views, CardView and any other parent not tested above end up
        // here.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Compares name against type names from xorDecode, in order, case-sensitively, and delegates
     * to the matching create method, which sets the id and tag and updates maxId. An unknown name
     * returns null and leaves maxId unchanged; a null name throws NullPointerException.
     */
    public View createViewByName(int id, String name) {
        View view = null;

        if (name.equals(xorDecode("").intern())) {
            view = createTextView(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createImageView(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createButton(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createImageButton(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createEditText(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createRadioGroup(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createRadioButton(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createCheckBox(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createListView(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createWebView(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createSpinner(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createVideoView(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createGifImageView(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createRoundImageView(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createRatingBar(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createSeekBar(id);

        } else if (name.equals(xorDecode("").intern())) {
            // This name always gives the horizontal bar; a progress bar with any other style
            // attribute goes through createViewWithValue.
            view = createHorizontalProgressBar(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createDatePicker(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createTimePicker(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createGridView(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createLinearLayout(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createRelativeLayout(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createTableLayout(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createTableRow(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createFrameLayout(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createSurfaceView(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createScrollView(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createHorizontalScrollView(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createViewPager(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createDrawerLayout(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createCoordinatorLayout(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createAppBarLayout(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createCollapsingToolbarLayout(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createToolbar(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createFloatingActionButton(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createNestedScrollView(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createTabLayout(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createRecyclerView(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createConstraintLayout(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createVerticalViewPager(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createSwipeRefreshLayout(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createTextInputLayout(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createSwitchCompat(id);

        } else if (name.equals(xorDecode("").intern())) {
            view = createCardView(id);
        }

        return view;
    }

    /**
     * Only one type is recognised. value is turned into text with String.valueOf, trimmed and
     * parsed as an int style, so Integer 7 and " 7 " both give style 7. A null value becomes
     * "null" and, like any non-numeric text, makes parseInt throw NumberFormatException, which is
     * not caught here. Any other type returns null without touching maxId.
     */
    public View createViewWithValue(int id, String type, Object value) {
        View view = null;

        if (type.equals(xorDecode("").intern())) {
            view = createStyledProgressBar(id, Integer.parseInt(String.valueOf(value).trim()));
        }

        return view;
    }

    /**
     * Keeps a running maximum: ids 5, 3 and 9 in turn leave maxId at 9. Ids at or below the
     * current value change nothing, and that includes negative ids while maxId is still 0.
     */
    public void updateMaxId(int id) {
        if (maxId < id) {
            maxId = id;
        }
    }

    public AppBarLayout createAppBarLayout(int id) {
        AppBarLayout appBarLayout = new AppBarLayout(context);
        appBarLayout.setId(id);
        appBarLayout.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        // The app bar gets full-width, content-height params at creation, like the collapsing
        // toolbar layout below.
        appBarLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateMaxId(id);
        return appBarLayout;
    }

    public Button createButton(int id) {
        Button button = new Button(context);
        button.setId(id);
        // Text is a prefix plus the decimal id, and the tag value prefixes that text again, as in
        // the other text-bearing widgets.
        String text = xorDecode("").intern() + id;
        button.setText(text);
        String tag = xorDecode("").intern() + text;
        button.setTag(makeTag(xorDecode("").intern(), tag));
        updateMaxId(id);
        return button;
    }

    public CardView createCardView(int id) {
        CardView cardView = new CardView(context);
        cardView.setId(id);
        cardView.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return cardView;
    }

    public CheckBox createCheckBox(int id) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setId(id);
        String text = xorDecode("").intern() + id;
        checkBox.setText(text);
        String tag = xorDecode("").intern() + text;
        checkBox.setTag(makeTag(xorDecode("").intern(), tag));
        updateMaxId(id);
        return checkBox;
    }

    public CollapsingToolbarLayout createCollapsingToolbarLayout(int id) {
        CollapsingToolbarLayout collapsingToolbarLayout = new CollapsingToolbarLayout(context);
        collapsingToolbarLayout.setId(id);
        collapsingToolbarLayout.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        // Params are preset to full width and content height before the view has a parent.
        collapsingToolbarLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateMaxId(id);
        return collapsingToolbarLayout;
    }

    public ConstraintLayout createConstraintLayout(int id) {
        ConstraintLayout constraintLayout = new ConstraintLayout(context);
        constraintLayout.setId(id);
        constraintLayout.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return constraintLayout;
    }

    public CoordinatorLayout createCoordinatorLayout(int id) {
        CoordinatorLayout coordinatorLayout = new CoordinatorLayout(context);
        coordinatorLayout.setId(id);
        coordinatorLayout.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return coordinatorLayout;
    }

    public DatePicker createDatePicker(int id) {
        DatePicker datePicker = new DatePicker(context);
        datePicker.setId(id);
        datePicker.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return datePicker;
    }

    public DrawerLayout createDrawerLayout(int id) {
        DrawerLayout drawerLayout = new DrawerLayout(context);
        drawerLayout.setId(id);
        drawerLayout.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return drawerLayout;
    }

    public EditText createEditText(int id) {
        EditText editText = new EditText(context);
        editText.setId(id);
        // The edit box starts filled with a prefix and the id, so its text has to be cleared or
        // replaced before it can serve as empty input.
        String text = xorDecode("").intern() + id;
        editText.setText(text);
        String tag = xorDecode("").intern() + text;
        editText.setTag(makeTag(xorDecode("").intern(), tag));
        updateMaxId(id);
        return editText;
    }

    public FloatingActionButton createFloatingActionButton(int id) {
        FloatingActionButton floatingActionButton = new FloatingActionButton(context);
        floatingActionButton.setId(id);
        // Starts with the platform dialer icon, so the button shows an image before the caller
        // sets one.
        floatingActionButton.setImageResource(android.R.drawable.ic_dialog_dialer);
        floatingActionButton.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return floatingActionButton;
    }

    public FrameLayout createFrameLayout(int id) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setId(id);
        frameLayout.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return frameLayout;
    }

    public GifImageView createGifImageView(int id) {
        GifImageView gifImageView = new GifImageView(context);
        gifImageView.setId(id);
        gifImageView.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return gifImageView;
    }

    public GridView createGridView(int id) {
        GridView gridView = new GridView(context);
        gridView.setId(id);
        // AUTO_FIT lets the grid pick its column count from the available width, and
        // STRETCH_COLUMN_WIDTH spreads the leftover width into the columns.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return gridView;
    }

    public HorizontalScrollView createHorizontalScrollView(int id) {
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        horizontalScrollView.setId(id);
        horizontalScrollView.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return horizontalScrollView;
    }

    public ImageButton createImageButton(int id) {
        ImageButton imageButton = new ImageButton(context);
        imageButton.setId(id);
        // Starts with the platform revert icon, so the button is visible before the caller
        // supplies its own image.
        imageButton.setImageResource(android.R.drawable.ic_menu_revert);
        imageButton.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return imageButton;
    }

    public ImageView createImageView(int id) {
        ImageView imageView = new ImageView(context);
        imageView.setId(id);
        // Starts with the platform gallery icon, the same default the round image view uses.
        imageView.setImageResource(android.R.drawable.ic_menu_gallery);
        imageView.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return imageView;
    }

    public LinearLayout createLinearLayout(int id) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setId(id);
        linearLayout.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return linearLayout;
    }

    public ListView createListView(int id) {
        ListView listView = new ListView(context);
        listView.setId(id);
        listView.setTag(makeTag(xorDecode("").intern(), xorDecode("").intern()));
        updateMaxId(id);
        return listView;
    }

    // Tag array attached to every created view
    private Object[] makeTag(String name, String value) {
        // A new four-slot array is built for every view: the given name and value first, then two
        // fixed values that are the same for every view. Each view gets its own array, so changing
        // one view's tag does not affect another's.
        return new Object[]{name, value, "", null};
    }
}
