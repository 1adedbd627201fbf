/*
 * Binds a list of comment entities to rows showing avatar, nickname, reply and like counts, time
 * and content, and forwards taps to an optional CommentClickListener. Rows are recycled through a
 * view holder kept in the view tag. Avatars load asynchronously through the shared Universal Image
 * Loader instance, using options built once in the constructor. Every getView call rebinds every
 * field and reattaches four click handlers, so a recycled row never keeps text or callbacks from
 * its previous position.
 */
package cn.cyvetia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.entities.UcommentEntity;
import cn.cyvetia.ph.R;

import com.mivolia.base.util.DateUtils;

import java.util.List;

public class CommentListAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<UcommentEntity> comments = null;
	private LayoutInflater inflater = null;
	
	/**
	 * Built once and reused for every row: the default logo stands in while loading, for an empty
	 * URL and on failure. Images are cached in memory and on disk, decoded as RGB_565 (two bytes
	 * per pixel, no alpha) and drawn with corner radius 1000, so a small square avatar appears
	 * round.
	 */
	private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = null;

	public CommentListAdapter(Context context, List<UcommentEntity> Commentlist) {
		this.mContext = context;
		this.comments = Commentlist;

		this.inflater = LayoutInflater.from(mContext);
		
		imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.default_logo)
				.showImageForEmptyUri(R.mipmap.default_logo).showImageOnFail(R.mipmap.default_logo)
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
	
	/**
	 * Null means taps are ignored; each handler checks the field when tapped, so the listener can
	 * be set or replaced after rows are bound.
	 */
	private CommentClickListener clickListener = null;
	public void setClickListener(CommentClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int index) {
		return comments.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class CommentViewHolder {
		private ImageView logoView = null;
		private TextView nicknameView = null;
		private TextView contentView = null;
		private TextView replysView = null;
		private TextView praisesView = null;
		private TextView timeView = null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View itemView = null;
		CommentViewHolder holder = null;

		final UcommentEntity comment = comments.get(position);
		// The holder is created only for freshly inflated rows; a recycled row brings its holder
		// back through getTag.
		if (convertView == null) {
			itemView = inflater.inflate(R.layout.comment_list_item_view, null);
			holder = new CommentViewHolder();
			holder.logoView = (ImageView) itemView
					.findViewById(R.id.comment_list_item_image_logo);
			holder.nicknameView = (TextView) itemView
					.findViewById(R.id.comment_list_item_text_nickname);
			holder.replysView = (TextView) itemView
					.findViewById(R.id.comment_list_item_text_replys);
			holder.praisesView = (TextView) itemView
					.findViewById(R.id.comment_list_item_text_praises);
			holder.timeView = (TextView) itemView
					.findViewById(R.id.comment_list_item_text_time);
			holder.contentView = (TextView) itemView
					.findViewById(R.id.comment_list_item_text_content);
			itemView.setTag(holder);
			
		} else {
			holder = (CommentViewHolder) convertView.getTag();
			itemView = convertView;
		}

		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(comment.getLogo_url(), holder.logoView, imageOptions);
		holder.nicknameView.setText(comment.getSrc_id_label());
		holder.replysView.setText(String.valueOf(comment.getReplys()));
		holder.praisesView.setText(String.valueOf(comment.getPraises()));
		holder.timeView.setText(DateUtils.convertUtcToLocalDefault(comment.getComment_time()));

		// With a reply target, the content starts with a coloured "@label " span built by
		// Html.fromHtml, and the plain content is appended to it. setText runs first and clears
		// whatever a recycled row held, so the append never stacks on old text. For example,
		// target "abc" and content "ok" show "@abc ok" with "@abc" coloured.
		if (!TextUtils.isEmpty(comment.getDest_id_label())){
			String atnick = comment.getDest_id_label();
			holder.contentView.setText(Html
					.fromHtml("<font color=\"#00aaee\">" + "@" + atnick
							+ "</font>" + " "));
			holder.contentView.append(comment.getContent());
		}  else {
			holder.contentView.setText(comment.getContent());
		}
		
		// 点击评论
		itemView.setOnClickListener(new View.OnClickListener() {
			// Handlers are attached again on every bind because the captured position belongs to
			// this call and changes when the row is reused. The entity is read from the list at
			// tap time, not at bind time.
			@Override
			public void onClick(View v) {
				if(clickListener != null) {
					clickListener.onContentClick(v, comments.get(position));
				}
			}
		});
		
		// 点击头像
		itemView.findViewById(R.id.comment_list_item_image_logo).setOnClickListener(new View.OnClickListener() {
			// The avatar handler is set on a view looked up by id again, and it reports
			// onLogoClick.
			@Override
			public void onClick(View v) {
				if(clickListener != null) {
					clickListener.onLogoClick(v, comments.get(position));
				}
			}
		});
		
		// 点击赞图标
		itemView.findViewById(R.id.comment_list_item_image_thumb).setOnClickListener(new View.OnClickListener() {
			// The thumb icon and the praise count both report onThumbClick, which gives the like
			// action two tap targets.
			@Override
			public void onClick(View v) {
				if(clickListener != null) {
					clickListener.onThumbClick(v, comments.get(position));
				}
			}
		});
		
		// 点击赞数
		holder.praisesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(clickListener != null) {
					clickListener.onThumbClick(v, comments.get(position));
				}
			}
		});

		return itemView;
	}
	
	// 评论点击监听接口定义
	public interface CommentClickListener {
		// 点击内容
		public void onContentClick(View view, UcommentEntity comment);
		// 点击赞
		public void onThumbClick(View view, UcommentEntity comment);
		// 点击头像
		public void onLogoClick(View view, UcommentEntity comment);
	}

}
