/*
 * Adapts a list of IImgTxtProvider items for an Android list by keeping two lists: the full item
 * list and a display list holding the items that passed the last filter. getCount, getItem,
 * ChangeChecked and GetIsChecked all index the display list. GetCheckedsInto scans the full list,
 * so checked items hidden by the filter are still reported. Each row is a CheckedImgTxtView
 * inflated from the given layout resource and refreshed from its item.
 */
package fentario.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import fentario.android.framework.IFilterable;

    public class CheckImgTxtAdapter extends BaseAdapter implements IFilterable
    {
        /**
         * fItems is the caller's list itself, so Clear also empties the caller's list. fDisplay
         * starts as a copy and is rebuilt from fItems by FilterBy.
         */
        private ArrayList<IImgTxtProvider> fItems, fDisplay;
        private int fResources;
        private LayoutInflater mInflater;
        /**
         * Holds the lowercased, trimmed filter. Null or empty means every item is shown.
         */
        private String filterBy = null;

        public CheckImgTxtAdapter(ArrayList<IImgTxtProvider> items, int resources, Context context) {
            fItems = items;
            fDisplay = new ArrayList<IImgTxtProvider>(items);
            fResources = resources;
            mInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Both lists are emptied together so display positions never point past the full list.
         */
        public void Clear(){
            fItems.clear();
            fDisplay.clear();
            notifyDataSetInvalidated();
        }

        public int getCount() {
            return fDisplay.size();
        }

        public Object getItem(int position) {
            return fDisplay.get(position);
        }

        /**
         * Ids are display positions, so an item's id changes whenever the filter changes.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            CheckedImgTxtView view;
            // Only a CheckedImgTxtView is reused. The layout resource's root must be a
            // CheckedImgTxtView, or the cast after inflating throws ClassCastException.
            if(convertView != null && convertView instanceof CheckedImgTxtView)
            {
                view = (CheckedImgTxtView)convertView;
            }
            else
            {
                view = (CheckedImgTxtView)mInflater.inflate(fResources, parent, false);
            }
            view.UpdateBy((IImgTxtProvider)getItem(position));
            return view;
        }

        public void FilterBy(String filter) {
            // For example, " Tom " becomes "tom" before it reaches PassFilter. A filter of only
            // spaces becomes empty and shows all items.
            filterBy = filter != null ? filter.toLowerCase().trim() : filter;

            fDisplay.clear();
            if(filterBy!=null && filterBy.length()>0)
            {
                int cnt = fItems.size();
                for(int i=0; i<cnt; i++)
                {
                    // if the filter content is not the match, do not show
                    IImgTxtProvider item = fItems.get(i);
                    if( item.PassFilter(filterBy) )
                        fDisplay.add(item);
                }
            }
            else
            {
                fDisplay.addAll(fItems);
            }
            // refresh the filtered result
            this.notifyDataSetChanged();
        }

        /**
         * The position is a display position. The toggle changes the shared item object, so the
         * state survives later refiltering and shows in GetCheckedsInto.
         */
        public void ChangeChecked(int position)
        {
            IImgTxtProvider p = fDisplay.get(position);
            p.SetChecked(!p.GetChecked());
            notifyDataSetChanged();
        }

        public boolean GetIsChecked(int position)
        {
            return fDisplay.get(position).GetChecked();
        }

        /**
         * Appends to ps without clearing it, in the order of the full list.
         */
        public void GetCheckedsInto(ArrayList<IImgTxtProvider> ps)
        {
            int cnt = fItems.size();
            for (int i = 0; i < cnt; i++)
            {
                IImgTxtProvider item = fItems.get(i);
                if(item.GetChecked())
                    ps.add(item);
            }
        }
    }
