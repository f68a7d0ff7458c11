/*
 * Builds a dialog listing people, headed by an entry named 不限 with an empty account id, and
 * reports the tapped person's account id and name to a callback. The constructor copies the given
 * list and builds the dialog but does not show it; show() displays it. The window gets the given
 * content width, full height, an x offset equal to the display width, y 0 and the given animation
 * style.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.PersonEntity;

public class SelectEmployeesPopupWindow implements AdapterView.OnItemClickListener ,View.OnClickListener{
    private Activity context;
    private Dialog mDialog;
    private List<PersonEntity> mPersonNameLis=new ArrayList<PersonEntity>();
    private OnSelectEmployeesCallBack listener;

    private  int viewWidth;

    /**
     * personNameList is copied, so later changes to the caller's list do not appear in the dialog.
     */
    public SelectEmployeesPopupWindow(Activity context, List<PersonEntity> personNameList,int width) {
        this.context = context;
        mPersonNameLis.clear();
        mPersonNameLis.addAll(personNameList);
        this.viewWidth=width;
        initPopuptWindow();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

    }

    public void initPopuptWindow(){
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.delivery_select_employees_pop, null, false);

        PersonEntity p = new PersonEntity();
        p.setAccountID("");
        p.setPersonName("不限");
        // Inserted at index 0 so adapter positions match mPersonNameLis indices read in
        // onItemClick; each call to initPopuptWindow adds another such entry.
        mPersonNameLis.add(0,p);

        View txvExit = view.findViewById(R.id.txvExit);
        txvExit.setOnClickListener(new OnNoRepeatClickListener(this));


        ListView listView = (ListView) view.findViewById(R.id.lv_person);

        listView.setOnItemClickListener(this);
        PersonAdapter adapter = new PersonAdapter(context,mPersonNameLis);
        listView.setAdapter(adapter);

        mDialog = new Dialog(context,R.style.select_employees_dialog_Style);
        mDialog.setContentView(view, new ViewGroup.LayoutParams(viewWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        Window dialogWindow = mDialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.delivery_pop_anim_style);
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // Offsets and sizes are applied through onWindowAttributesChanged; final placement also
        // depends on the window gravity set by the dialog style.
        layoutParams.x = context.getWindowManager().getDefaultDisplay().getWidth();
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        mDialog.onWindowAttributesChanged(layoutParams);

        // A tap outside the list closes the dialog without reporting a choice.
        mDialog.setCanceledOnTouchOutside(true);

    }

    @Override
    public void onClick(View v) {
        // Only txvExit is wired to this listener, so any click here just closes the dialog.
        dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no callback set a tap does nothing and the dialog stays open.
        if (listener != null) {
            listener.getEmployees(mPersonNameLis.get(position).getAccountID(),mPersonNameLis.get(position).getPersonName());
            mDialog.dismiss();
        }
    }

    public void setSelectEmployeesCallBack(OnSelectEmployeesCallBack listener) {
        this.listener = listener;
    }

    public interface OnSelectEmployeesCallBack {
        public void getEmployees(String accountID,String employeesName);
    }

    public void show() {
        // The dialog built earlier is reused unless none exists; in that
        // case it is rebuilt.
        if (null == mDialog) {
            if(mPersonNameLis!=null){
                // Rebuilding clears the list first, so a rebuilt dialog holds only the leading
                // entry.
                mPersonNameLis.clear();
            }
            initPopuptWindow();
        }
        mDialog.show();
    }




    private class PersonAdapter extends BaseAdapterEx3<PersonEntity> {

        public PersonAdapter(Context context, List<PersonEntity> list) {
            super(context, R.layout.delivery_select_employees_pop_item, list);
        }

        @Override
        public void convertView(ViewHolder holder, PersonEntity item) {
            // A null person name is shown through TextUtils.valueOfNoNull rather than being passed
            // to setText directly.
            holder.getTextView(R.id.tvUseType).setText(TextUtils.valueOfNoNull(item.getPersonName()));

        }
    }

}
