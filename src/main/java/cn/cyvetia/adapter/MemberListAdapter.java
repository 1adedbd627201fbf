/*
 * Binds member entities to rows with an avatar, a verified badge, a nickname and a one-line label.
 * Rows are reused through a view holder kept in the view tag. Every bind sets each field in both
 * branches, so no value leaks from a row's previous member. Avatars load asynchronously through
 * the shared image loader, using options built once in the constructor.
 */
package cn.cyvetia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.entities.MemberEntity;
import cn.cyvetia.ph.R;

import java.util.List;

public class MemberListAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<MemberEntity> members = null;
	private LayoutInflater inflater = null;

	/**
	 * Placeholder, caching, RGB_565 and round-corner settings match the comment list's. They are
	 * created once per adapter rather than once per row.
	 */
	private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = null;

	public MemberListAdapter(Context context, List<MemberEntity> Commentlist) {
		this.mContext = context;
		this.members = Commentlist;

		this.inflater = LayoutInflater.from(mContext);

		imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_logo).showImageForEmptyUri(R.mipmap.default_logo)
				.showImageOnFail(R.mipmap.default_logo).cacheInMemory(true).cacheOnDisk(true).displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int index) {
		return members.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class MemberViewHolder {
		private ImageView logoView = null;
		private ImageView verifiedView = null;
		private TextView nicknameView = null;
		private TextView show1View = null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View itemView = null;
		MemberViewHolder holder = null;

		final MemberEntity member = members.get(position);
		if (convertView == null) {
			itemView = inflater.inflate(R.layout.member_item_view, null);
			holder = new MemberViewHolder();
			holder.logoView = (ImageView) itemView.findViewById(R.id.member_item_logo_url);
			holder.verifiedView = (ImageView) itemView.findViewById(R.id.member_item_v);
			holder.nicknameView = (TextView) itemView.findViewById(R.id.member_item_nickname);
			holder.show1View = (TextView) itemView.findViewById(R.id.member_item_show1);
			itemView.setTag(holder);

		} else {
			holder = (MemberViewHolder) convertView.getTag();
			itemView = convertView;
		}

		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(member.getLogo_url(), holder.logoView, imageOptions);
		// Any nonzero v shows the badge, and zero hides it with GONE, which also frees its layout
		// space. Both branches are needed because a recycled row may still show the badge from
		// another member.
		if (member.getV() != 0) {
			holder.verifiedView.setVisibility(View.VISIBLE);
		} else {
			holder.verifiedView.setVisibility(View.GONE);
		}
		holder.nicknameView.setText(member.getNickname());
		// TextUtils.isEmpty is true for null as well as "", so either case falls back to the
		// default label string resource.
		if (!TextUtils.isEmpty(member.getShow1())) {
			holder.show1View.setText(member.getShow1());
		} else {
			holder.show1View.setText(R.string.default_user_show_label);
		}

		return itemView;
	}

}
