/*
 * Parses the server reply posted by SendCallback as JSON and saves each number from its
 * comma-separated "contacts" field that is not already in the list of stored numbers. It runs on
 * the UI thread, so the database writes happen on that thread.
 */
package com.alvano.uchat.view;

import com.alvano.uchat.db.DBOperatorService;

import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

class SuccessTask implements Runnable{
    private final Object object;
    private final List sList;
    private final DBOperatorService dbo;
    final SendCallback outer;

    SuccessTask(SendCallback outer,Object object,List list,DBOperatorService service){
        this.outer=outer;
        this.object=object;
        this.sList=list;
        dbo=service;
    }
    @Override
    public void run() {//添加到数据库
        JSONObject js=null;
        String str=object.toString();
        try {
            js = new JSONObject(str);
            String contacts=ContactFragment.getStringFromJSON(js,"contacts");
            String split=",";
            StringTokenizer st=new StringTokenizer(contacts,split);
            for(;st.hasMoreTokens();){
                String c =st.nextToken();
                // With contacts "111,,222" and sList holding "111", StringTokenizer skips the
                // empty token and only "222" is saved.
                if(!sList.contains(c))
                    dbo.saveNumberjson(c);
                //如果已存在数据库就不保存
                System.out.println(sList.contains(c));
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
