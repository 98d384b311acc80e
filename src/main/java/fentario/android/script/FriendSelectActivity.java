/*
 * Lists the user's friends, filtered by status bits from the calling intent, and returns the
 * chosen ones as a serialized MoArray. onCreate reads the task id, choice mode, filter and
 * preselection extras, then initList fills FriendAdapter from PrincipalGroupAdapter and pre-checks
 * matching peers. In single mode a tap returns that peer at once; in multiple mode taps only
 * retitle the screen, and OK gathers every checked position through getSelectIds. Results carry
 * DATA_LIST and the unchanged TASK_ID; Cancel or a failed serialization gives RESULT_CANCELED.
 */
package fentario.android.script;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Vector;

import fentario.android.IM.data.AlphabeticalSort;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.IM.data.StatusContactSort;
import fentario.android.IM.ui.ContactUIElement;
import fentario.android.config.OptionFlag;
import fentario.android.sys.TSLProxy;

/**<b><i>[INTERNAL]</i></b><br/>
 * This class is for the intent like SIP call.
 * The caller intent should like this:
 * <pre><code>
 * Intent i = new Intent(this, fentario.android.script.FriendSelectActivity.class);
 * i.putExtra(FriendSelectActivity.CHOICE_MODE, 1);// multiple selection mode
 * // indicate which status of the user can be selected.
 * int flags = FriendSelectActivity.BLOCK|FriendSelectActivity.AWAY|FriendSelectActivity.BUSY|FriendSelectActivity.OFFLINE|FriendSelectActivity.ONLINE; // you can set other combination
 * i.putExtra(FriendSelectActivity.FLAGS, flags);
 * startActivityForResult(i, 99); // 99 is the flg
 * </code></pre>
 */
public class FriendSelectActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

    /**
     * Bitset flags for filter
     */
    public static final int ONLINE = 1;
    /**
     * Each flag is a distinct bit so callers combine them with |; for example ONLINE|AWAY is 5,
     * passed through FLAGS to filterMonetPeer.
     */
    public static final int OFFLINE = 2;
    public static final int AWAY = 4;
    public static final int BUSY = 8;
    public static final int BLOCK = 16;
    public static final int UNBLOCK = 32;

    /**
     * the intent key;
     */
    public static final String CHOICE_MODE = "choice";
    /**
     * Read as an int bitmask that defaults to 0 when absent.
     */
    public static final String FLAGS = "flags";
    /**
     * Result extra holding the MoArray string, a bracketed list whose elements each come from
     * MonetPeer.toArray.
     */
    public static final String DATA_LIST = "data";
    /**
     * Expected to parse as a MoArray of integer peer ids.
     */
    public static final String PRESELECT_LIST = "pre_list"; // the pre-selected list.
    /**
     * Defaults to 0 and is copied back into every RESULT_OK intent.
     */
    public static final String TASK_ID = "task"; // attach the task ID to result.

    /**
     * title formatter
     */
    public static final String title = TSLProxy.trans("%d friend(s) selected");
    /**
     * Shown on open and whenever the checked count drops to zero; the translation of title must
     * keep its %d for String.format.
     */
    public static final String origin = TSLProxy.trans("Select Friend");
    
    /**
     * Local Ids
     */
    public static final int OK_ID = 268040705;
    /**
     * These ids tag the views so onClick can switch on them and the list can be laid out ABOVE the
     * bar through BTM_ID.
     */
    public static final int CANCEL_ID = 268040706;
    public static final int LIST_ID = 268040707;
    public static final int BTM_ID = 268040708;
    
    /**
     * Local Variables.
     */
    private RelativeLayout container = null;
    protected ListView list = null;
    private LinearLayout bottom = null;
    /**
     * True unless CHOICE_MODE carries a nonzero value; it decides the list mode, the button bar
     * visibility and what onItemClick does.
     */
    private boolean singleChoice = true;
    private int filter = 0;
    private int task = 0;
    /**
     * Position-to-checked entries from the list; an entry can be false, which is why the helpers
     * test valueAt.
     */
    private SparseBooleanArray sparse = null;
    protected FriendAdapter adpt = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before any view is built so it applies to all
        // of them.
        setTheme(android.R.style.Theme_Light);
        super.onCreate(savedInstanceState);
        Intent ent = getIntent();
        setTitle(origin);
        
        task = ent.getIntExtra(TASK_ID, 0);
        // Absent or 0 means single choice; any other value enables multiple choice.
        singleChoice = ent.getIntExtra(CHOICE_MODE, 0) == 0;
        filter = ent.getIntExtra(FLAGS, 0);
        String pre = ent.getStringExtra(PRESELECT_LIST); 
        
        container = new RelativeLayout(this);
        list = new ListView(this);
        list.setId(LIST_ID);
        list.setChoiceMode(singleChoice ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        // initList must run before sparse is fetched and before the count check, since it installs
        // the adapter and the preselection.
        initList(pre, list);
        sparse = list.getCheckedItemPositions();
        // check there is data to display or not.
        int cnt = list.getCount();
        // With no peers only a message is shown and no buttons exist, so leaving by back yields
        // the default RESULT_CANCELED.
        if (cnt == 0){
            TextView infor = new TextView(this);
            infor.setText(TSLProxy.trans("No appropriate friend to display."));
            infor.setPadding(10, 10, 10, 10);
            infor.setGravity(Gravity.CENTER_HORIZONTAL);
            container.addView(infor);
            setContentView(container);
        }else{
            bottom = new LinearLayout(this);
            bottom.setId(BTM_ID);
            // A weight sum of 2 with two weight-1 buttons gives each button half the bar.
            bottom.setWeightSum(2f);
            RelativeLayout.LayoutParams lpMain = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpMain.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The list runs from the top down to the bar so its last rows are not hidden behind
            // it.
            lpMain.addRule(RelativeLayout.ABOVE, BTM_ID);
            RelativeLayout.LayoutParams lpBtm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpBtm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottom.setBackgroundColor(Color.DKGRAY);
            Button okBtn = new Button(this);
            okBtn.setId(OK_ID);
            okBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            okBtn.setText(TSLProxy.trans("OK"));
            okBtn.setOnClickListener(this);
            Button cancelBtn = new Button(this);
            cancelBtn.setId(CANCEL_ID);
            cancelBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            cancelBtn.setText(TSLProxy.trans("Cancel"));
            cancelBtn.setOnClickListener(this);
            bottom.addView(okBtn);
            bottom.addView(cancelBtn);
            // if in single choice mode, the bottom part is not shown.
            if (singleChoice){
                // In this mode a tap finishes the activity directly, so OK and Cancel are not
                // needed.
                bottom.setVisibility(RelativeLayout.GONE);
            }
            container.addView(list, lpMain);
            container.addView(bottom, lpBtm);
            setContentView(container);
            
        }
        
    }

    /**
     * initialize the list view.
     */
    private final void initList(String preList, ListView list){
        // get the filtered friends.
        adpt = new FriendAdapter(PrincipalGroupAdapter.I().filterMonetPeer(filter));
        list.setAdapter(adpt);
        if (preList != null){
            MoArray array = new MoArray();
            try {
                // A parse error or a bad item jumps to the catch, keeping checks already made and
                // skipping the remaining ids.
                array.parse(preList);
                int cnt = array.getSize();
                int cnt2 = adpt.getCount();
                // For each preselected id, find the first adapter position whose peer has that int
                // id; ids with no match are ignored, and the cost is ids times peers.
                for(int i=0;i<cnt;i++){
                    int tmp = array.getItem(i).getInt();
                    for(int j=0;j<cnt2;j++){
                        if (tmp != adpt.getPeer(j).getIntId()){
                            continue;
                        }
                        // In single choice mode each check replaces the previous one, so only the
                        // last matched id stays checked.
                        list.setItemChecked(j, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        list.setOnItemClickListener(this);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Get the checked Ids.
     * @return may be 0 length.
     */
    public final int[] getSelectIds(){

        // Because sparse can hold false entries, its size is only an upper bound; tmp is sized to
        // it and then trimmed. Example: entries {0:true, 3:false, 5:true} give tmp [0,5,0], k 2,
        // result [0,5]. The values are list positions, not peer ids.
        int count = sparse.size();
        int[] tmp = new int[count];
        int k = 0;
        for (int i = 0; i < count; i++) {
            if (sparse.valueAt(i)) {
                tmp[k] = sparse.keyAt(i);
                k++;
            }
        }
        int[] rs = new int[k];
        System.arraycopy(tmp, 0, rs, 0, k);
        return rs;
    }
    
    /**
     * Get the count of select items. 
     * @return
     */
    public final int getSelectCount(){
        // Counts the true entries the same way getSelectIds does, without building an array.
        int count = sparse.size();
        int k = 0;
        for (int i = 0; i < count; i++) {
            if (sparse.valueAt(i))
                k++;
        }
        return k;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case OK_ID:
            try {
                // Positions come back in ascending order and are mapped to peers through the
                // adapter.
                int[] ids = getSelectIds();
                // send the selected information back.
                MoArray rs = new MoArray();
                // A null key leaves each entry keyless, so toStr writes the list form with square
                // brackets.
                for (int i = 0; i < ids.length; i++) {
                    // put the peer information back, see MonetPeer.toArray().
                    rs.setKeyValue(null, adpt.getPeer(ids[i]).toArray());
                }
                String str = rs.toStr();
                // clear drops the items once the string is built; rs is not used again.
                rs.clear();
                Intent ent = new Intent();
                ent.putExtra(DATA_LIST, str);
                ent.putExtra(TASK_ID, task);
                this.setResult(Activity.RESULT_OK, ent);
            } catch (ArrayDTMismatch e) {
                e.printStackTrace();
                this.setResult(Activity.RESULT_CANCELED);
            }
            finish();
            break;
        case CANCEL_ID:
            // Cancel only sets the result; the finish after the switch closes the screen.
            this.setResult(Activity.RESULT_CANCELED);
            break;
        default:
            break;
        }
        // Reached for every click, so any view using this listener closes the activity.
        finish();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In single mode the tapped row is returned at once as a one-item list, in the same format
        // as OK.
        if (singleChoice){
            try {
                adpt.notifyDataSetChanged();
                MonetPeer p = adpt.getPeer(position);
                MoArray rs = new MoArray();
                rs.setKeyValue(null, p.toArray());
                String str = rs.toStr();
                rs.clear();
                Intent ent = new Intent();
                ent.putExtra(DATA_LIST, str);
                ent.putExtra(TASK_ID, task);
                this.setResult(Activity.RESULT_OK, ent);
            } catch (ArrayDTMismatch mismatch) {
                this.setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }else{
            // just refresh title
            int i = getSelectCount();
            String t = null;
            if (i == 0){
                t = origin;
            }else{
                t = String.format(title, i);
            }
            this.setTitle(t);
            // Redraw so getView recomputes each row's checked flag.
            adpt.notifyDataSetChanged();
        }
    }
    
    
    class FriendAdapter extends BaseAdapter {
        
        /**
         * Sorted in place by the constructor; getView reads it under its own lock.
         */
        private Vector<MonetPeer> peers = null;
        
        public FriendAdapter(Vector<MonetPeer> vec){
            peers = vec;
            // Alphabetical order when the always-online option is on, otherwise StatusContactSort.
            Collections.sort(peers,
                    OptionFlag.IsMochatAlwaysOnline() ?
                            new AlphabeticalSort() :
                            new StatusContactSort());
        }
        
        @Override
        public int getCount() {
            // Returns 0 rather than failing when peers is null.
            return peers == null ? 0 : peers.size();
        }
        
        public final MonetPeer getPeer(int position){
            return peers.get(position);
        }
        
        @Override
        public Object getItem(int position) {
            // Rows are fetched through getPeer instead; this returns null for every position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ContactUIElement item = null;
            // 2 marks a checked item, 1 an unchecked one; 0xc adds the display flags
            int f = (list.isItemChecked(position) ? 2 : 1) | 0xc;
            synchronized (peers) {
                try {
                    // A recycled ContactUIElement is refreshed in place; any other convertView is
                    // replaced by a new element.
                    if (convertView instanceof ContactUIElement){
                        item = (ContactUIElement) convertView;
                        item.refresh(peers.get(position), f);
                    }else{
                        item = new ContactUIElement(peers.get(position), parent.getContext(), f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return item;
            }
        }
    }
}
