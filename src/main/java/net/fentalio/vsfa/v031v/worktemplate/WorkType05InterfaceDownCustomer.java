/*
 * Persists, under the state name WorkType05InterfaceDownCustomer, the downloaded customers as a
 * JSON list, together with the name and ID of the last chosen salesperson. Each put commits
 * straight away.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 * 业务 05 的 接口下载 客户信息
 */
public class WorkType05InterfaceDownCustomer extends BaseState {
//已下载的客户
    private static final String Down_customer_key = "downCustomers";
//上份选择的业务员姓名
    private static final String belon_person_name_key = "BelonPersonName";
//上份选择的业务员ID
    private static final String belon_person_id_key = "BelonPersonId";

    public WorkType05InterfaceDownCustomer(Context context) {
        super(context,"WorkType05InterfaceDownCustomer");
    }

//获取已下载的客户
    @NonNull
    public List<CustomerEntity> getDownCustomer() {
        // A missing or blank entry and JSON that parses to null both yield a new empty list, so
        // callers never get null.
        String jsonStr = getString(Down_customer_key, null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(jsonStr)){
            return new ArrayList<>();
        }
        List<CustomerEntity> list = (ArrayList<CustomerEntity>) JsonUtils.fromJson(jsonStr, new TypeToken<ArrayList<CustomerEntity>>() {
        }.getType());
        if(list==null){
            return new ArrayList<>();
        }
        return list;
    }

//保存已下载的客户
    public void putHaveDownCustomer(List<CustomerEntity> customerEntityList) {
        // A null or empty list removes the key instead of storing an empty array, so
        // getDownCustomer then returns an empty list.
        if(customerEntityList==null || customerEntityList.isEmpty()){
            remove(Down_customer_key).commit();
        }else{
            String jsonStr = JsonUtils.toJson(customerEntityList);
            putString(Down_customer_key,jsonStr).commit();
        }
    }

//上份选择的业务员姓名
    public String getBelonPersonName() {
        // Defaults to an empty string when no name has been saved.
        return getString(belon_person_name_key, "");
    }

//保存上份选择的业务员ID
    public void putSelectPersonId(String personId) {
        putString(belon_person_id_key,personId).commit();
    }

//保存上份选择的业务员姓名
    public void putSelectPersonName(String personName) {
        putString(belon_person_name_key,personName).commit();

    }
}
