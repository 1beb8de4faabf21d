/*
 * Binds asset keys to rows of the catalogue list or grid. Each getView reads the layout choice
 * from PrefUtil and resets the row to the file-type icon and the bare key. If DataManager's
 * payload has the key, the row shows the asset's web text as its title. Once the file exists at
 * the local path built from category and key, ThumbManager replaces the icon with a thumbnail.
 */
package de.raldeza.fchwls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.raldeza.fchwls.bitmap.ThumbManager;
import de.raldeza.fchwls.data.DataManager;
import de.raldeza.fchwls.json.JsonParser;
import de.raldeza.fchwls.util.DrawableUtil;
import de.raldeza.fchwls.util.PrefUtil;
import de.raldeza.fchwls.util.StringUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Lists asset keys (recordName). Each row shows the asset's title and its file-type icon, which
 * gives way to the file's thumbnail once the file is downloaded.
 */
public class ArticleListAdapter extends ArrayAdapter<String> {

    public ArticleListAdapter(Context context) {
        super(context, 0);
    }

    /**
     * Replaces the shown keys with the given ones.
     */
    public void syncAssets(List<String> assets) {
        // Without this, clear and addAll would each notify the list; ArrayAdapter's
        // notifyDataSetChanged then redraws once and turns notification back on.
        setNotifyOnChange(false);
        clear();
        addAll(assets);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean grid = PrefUtil.isArticleLayoutGrid(getContext());
        View view = convertView;
        // A recycled view is reused with whatever layout it was first inflated in.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(
                    grid ? R.layout.item_article_grid : R.layout.item_article_list, parent, false);
        }
        String key = getItem(position);
        TextView title = view.findViewById(R.id.title);
        ImageView icon = view.findViewById(R.id.icon);
        int iconRes = DrawableUtil.getDrawableForFile(key, grid ? DrawableUtil.Type.SQUARE : DrawableUtil.Type.NORMAL);

        // Reset before the lookups, so a recycled row drops the tag and image of the key it showed
        // before.
        icon.setTag(null);
        icon.setImageResource(iconRes);
        title.setText(key);

        // With no payload, or no entry for the key, the row keeps the key as title and the plain
        // icon.
        JsonParser payload = DataManager.getInstance().getPayload();
        Map asset = payload == null ? null : payload.getAsset(key);
        if (asset != null) {
            title.setText(String.valueOf(asset.get(JsonParser.ASSET_WEB_TEXT)));
            String localPath = StringUtil.getLocalPath(getContext(),
                    asset.get(JsonParser.ASSET_CATEGORY).toString(), key);
            // Only a downloaded file gets a thumbnail; iconRes is passed on as the placeholder.
            if (new File(localPath).exists()) {
                ThumbManager.getInstance().loadImage(icon, localPath, iconRes);
            }
        }
        return view;
    }
}
