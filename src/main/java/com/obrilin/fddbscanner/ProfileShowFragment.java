package com.obrilin.fddbscanner;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obrilin.fddbscanner.fddb.xml.profile.dayseparator;
import com.obrilin.fddbscanner.tools.KGJTools;

import java.util.List;

/**
 * Displays stored profile values. onCreateView inflates the layout and keeps its root. fillContent
 * must run only after that view exists, and it writes the gender, birthday, height, the dvkj value
 * converted through KGJTools.kj2kcal, and the meal separators into the text views.
 */
public class ProfileShowFragment extends SherlockFragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.profile_show_fragment, container, false);
        return view;
    }

    public void fillContent(String gender, String birthday, String height, String dvkj,
            List<dayseparator> seps) {
        TextView tvGenderValue = (TextView) view.findViewById(R.id.tvGenderValue);
        TextView tvBirthdayValue = (TextView) view.findViewById(R.id.tvBirthdayValue);
        TextView tvHeightValue = (TextView) view.findViewById(R.id.tvHeightValue);
        TextView tvDvkjValue = (TextView) view.findViewById(R.id.tvDvkjValue);
        TextView tvSepVal = (TextView) view.findViewById(R.id.tvSeparatorsValues);

        // Only "f" sets text here; any other value leaves the layout's own text in the gender
        // view.
        if (gender.equals("f")) {
            tvGenderValue.setText("weiblich");
        }
        tvBirthdayValue.setText(birthday);
        tvHeightValue.setText(height + " cm");
        // dvkj must parse as a number, or Double.valueOf throws NumberFormatException.
        tvDvkjValue.setText(KGJTools.kj2kcal(Double.valueOf(dvkj).doubleValue()) + " kcal");

        String strSep = "";
        // Each separator becomes one HTML line with its name in bold. For example, name "Mittag"
        // with start 12 and end 14 gives "<b>Mittag:</b> 12h bis 14h<br />". The center hour is
        // not shown, and an empty list leaves the view blank.
        for (dayseparator sep : seps) {
            strSep += "<b>" + sep.getName() + ":</b> " + sep.getStartHod()
                    + "h bis " + sep.getEndHod() + "h<br />";
        }
        tvSepVal.setText(Html.fromHtml(strSep));
    }

}
