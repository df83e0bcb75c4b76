// Stand-in for com.mzelzoghbi.zgallery.ZGridActivity (library not served here): the screen that
// ZGrid.show() opens: a title bar and a grid of spanCount columns, one image per file (decoded with
// BitmapFactory; the placeholder colour when a file can't be decoded). Views are built in code.
package com.mzelzoghbi.zgallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mzelzoghbi.zgallery.entities.ZColor;

import java.util.ArrayList;

public class ZGridActivity extends AppCompatActivity {

    static final String EXTRA_IMAGES = "zgrid_images";
    static final String EXTRA_TOOLBAR_COLOR = "zgrid_toolbar_color";
    static final String EXTRA_TITLE = "zgrid_title";
    static final String EXTRA_TITLE_COLOR = "zgrid_title_color";
    static final String EXTRA_SPAN_COUNT = "zgrid_span_count";
    static final String EXTRA_PLACEHOLDER = "zgrid_placeholder";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> images = getIntent().getStringArrayListExtra(EXTRA_IMAGES);
        if (images == null) {
            images = new ArrayList<>();
        }
        int toolbarColorResId = getIntent().getIntExtra(EXTRA_TOOLBAR_COLOR, 0);
        int placeHolderResId = getIntent().getIntExtra(EXTRA_PLACEHOLDER, 0);
        int spanCount = getIntent().getIntExtra(EXTRA_SPAN_COUNT, 2);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(ZColor.BLACK.name().equals(getIntent().getStringExtra(EXTRA_TITLE_COLOR))
                ? 0xFF000000 : 0xFFFFFFFF);
        int pad = dp(16);
        title.setPadding(pad, pad, pad, pad);
        if (toolbarColorResId != 0) {
            title.setBackgroundColor(ContextCompat.getColor(this, toolbarColorResId));
        }
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, spanCount));
        int placeHolder = placeHolderResId != 0 ? ContextCompat.getColor(this, placeHolderResId) : 0xFFCCCCCC;
        grid.setAdapter(new GridAdapter(images, placeHolder, getResources().getDisplayMetrics().widthPixels / spanCount));
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    static class GridAdapter extends RecyclerView.Adapter<GridAdapter.Holder> {

        private final ArrayList<String> images;
        private final int placeHolder;
        private final int cellSize;

        GridAdapter(ArrayList<String> images, int placeHolder, int cellSize) {
            this.images = images;
            this.placeHolder = placeHolder;
            this.cellSize = cellSize;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
            return new Holder(imageView);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeFile(images.get(position), options);
            if (bitmap != null) {
                holder.imageView.setImageBitmap(bitmap);
            } else {
                holder.imageView.setImageDrawable(null);
                holder.imageView.setBackgroundColor(placeHolder);
            }
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        static class Holder extends RecyclerView.ViewHolder {

            final ImageView imageView;

            Holder(ImageView imageView) {
                super(imageView);
                this.imageView = imageView;
            }
        }
    }
}
