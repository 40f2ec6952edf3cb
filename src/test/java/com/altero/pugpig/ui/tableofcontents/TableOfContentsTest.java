package com.altero.pugpig.ui.tableofcontents;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.ReaderContent;
import com.altero.pugpig.ui.tableofcontents.stacked.StackedTableOfContents;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableOfContentsTest {
    private final ReaderContent content = new ReaderContent();

    @After
    public void tearDown() {
        content.stop();
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = text(((ViewGroup) view).getChildAt(i));
            text.append(text.length() > 0 && child.length() > 0 ? " " : "").append(child);
        }
        return text.toString();
    }

    @Test
    public void listsTheIssuesArticlesAndChoosingOneGoesToItsPage() throws Exception {
        final Document document = content.start("sample.issue1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout panel = new FrameLayout(activity);
        panel.setId(View.generateViewId());
        activity.setContentView(panel);
        final ArrayList<Integer> chosen = new ArrayList<>();
        StackedTableOfContents toc = new StackedTableOfContents();
        PPAbstractTableOfContentsProvider provider = toc.initWithContentView(new PPContentViewTableOfContentsInterface() {
            public void selectPageWithToken(PPUniquePageToken token) {
                chosen.add(PPUniquePageToken.pageNumberForUniquePageToken(token, document.dataSource()));
            }
        });
        activity.getFragmentManager().beginTransaction().add(panel.getId(), toc).commitNow();
        provider.setDataSource((DocumentExtendedDataSource) document.dataSource());
        panel.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 800, 3000);

        RecyclerView list = (RecyclerView) provider.tableOfContentsView().findViewById(R.id.recycler_view);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i)));
        }
        assertEquals("[Cover, Cover 1 Page 1 of January 2026., News, News 2 Page 2 of January 2026., Features, Features 3 Page 3 of January 2026.]", rows.toString());

        list.getChildAt(3).performClick();

        assertEquals("[1]", chosen.toString());
    }
}
