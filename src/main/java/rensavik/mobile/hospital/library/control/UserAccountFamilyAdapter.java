package rensavik.mobile.hospital.library.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

/**
 * Binds family accounts to list rows. The caller's list is held itself, so edits to it appear
 * after notifyDataSetChanged.
 */
public class UserAccountFamilyAdapter extends BaseAdapter {
    //region Field(s)
    private final JobManager jobManager = JobManager.getInstance();             //JobManager 객체 생성
    private final Context context;                                              //Context 객체 선언
    private final ArrayList<UserAccountFamilyData> list;                        //가족 계정 목록을 담을 ArrayList 선언
    //endregion

    //region 생성자
    //가족 계정 리스트 뷰 어댑터 생성자
    public UserAccountFamilyAdapter(Context ArgContext, ArrayList<UserAccountFamilyData> ArgList) {
        this.context = ArgContext;                                              //현재 페이지의 Context
        this.list = ArgList;                                                    //연결할 ArrayList
    }
    //endregion

    //region getCount()
    @Override
    public int getCount() {
        return list.size();
    }
    //endregion

    //region getItem(int Position)
    @Override
    public Object getItem(int Position) {
        return list.get(Position);
    }
    //endregion

    //region getItemId(int Position)
    @Override
    public long getItemId(int Position) {
        // Ids are positions, so they change when entries are reordered or removed.
        return Position;
    }
    //endregion

    //region getView(final int Position, View Convertview, ViewGroup Parent)
    @Override
    public View getView(final int Position, View Convertview, ViewGroup Parent) {
        // getSystemService may return null. The requireNonNull at inflate time turns that into an
        // immediate exception.
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;

        final UserAccountFamilyData data = list.get(Position);  //해당 Position 리스트 항목의 데이터

        //만일 View가 없을 경우 - View 생성 및 초기화, 객체 화면에 부착
        if (Convertview == null) {
            //리스트 항목 레이아웃, 부모 뷰 설정 및 초기화
            Convertview = Objects.requireNonNull(inflater).inflate(R.layout.listview_item_account_family, Parent, false);

            //폰트 설정
            ViewGroup itemLayout = Convertview.findViewById(R.id.listView_item_account_family);
            jobManager.SetFont(itemLayout);

            holder = new ViewHolder();                                                      //ViewHolder 생성

            //각종 객체 초기화 및 연결
            holder.ivUserIcon = Convertview.findViewById(R.id.iv_account_family_icon);   //사용자 아이콘 이미지
            holder.tvUserName = Convertview.findViewById(R.id.tv_account_family_name);    //사용자 이름 텍스트
            holder.tvUserBirthDate = Convertview.findViewById(R.id.tv_account_family_birth_date);    //사용자 생년월일 텍스트

            Convertview.setTag(holder);                                                     //ViewHolder와 View가 묶임
        }
        //View가 존재할 경우
        else {
            holder = (ViewHolder) Convertview.getTag();                                     //ViewHolder를 View의 Tag로 초기화
        }

        //받아온 데이터 적용
        holder.tvUserName.setText(data.getName());                                                  //사용자 이름
        // getBirthDate reformats the value and throws for values shorter than six characters.
        holder.tvUserBirthDate.setText(data.getBirthDate());                                        //사용자 생년월일

        //성별에 따른 사용자 프로필 아이콘 변경
        //M일 경우 남자 아이콘
        if(data.getGender().equals("M")){
            // Both branches set the icon on every bind, so a recycled row never keeps the previous
            // person's icon.
            holder.ivUserIcon.setBackgroundResource(R.drawable.icon_side_profile_m);
        }
        //아닐 경우 여자 아이콘
        else{
            holder.ivUserIcon.setBackgroundResource(R.drawable.icon_side_profile_f);
        }

        return Convertview;                                                                         //최종적으로 정해진 View를 반환
    }
    //endregion

    //region ViewHolder
    private class ViewHolder {
        ImageView ivUserIcon;                   //사용자 아이콘 이미지
        TextView tvUserName;                    //사용자 이름 텍스트
        TextView tvUserBirthDate;               //사용자 생년월일 텍스트
    }
    //endregion
}
