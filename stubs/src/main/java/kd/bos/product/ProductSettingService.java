// Stand-in for the host platform's kd.bos.product.ProductSettingService: product settings from
// t_standin_productsetting (black-listed forms, apps and clouds; fields a form must not show). Empty lists when none.
package kd.bos.product;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ProductSettingService implements ICoreProductSettingService {

    @Override
    public List<String> getFormDisVisitField(String formNum) {
        return values("select fvalue from t_standin_productsetting where ftype = 'disvisitfield' and fformnum = ?", formNum);
    }

    public List<String> getFormBlackList() {
        return values("select fvalue from t_standin_productsetting where ftype = ?", "formblack");
    }

    public List<String> getFormBlackListByAppId(String appId) {
        return values("select fvalue from t_standin_productsetting where ftype = 'formblack' and fappid = ?", appId);
    }

    public List<String> getAppIdBlackList() {
        return values("select fvalue from t_standin_productsetting where ftype = ?", "appblack");
    }

    public List<String> getCloudIdBlackList() {
        return values("select fvalue from t_standin_productsetting where ftype = ?", "cloudblack");
    }

    private static List<String> values(String sql, String param) {
        return DB.query(DBRoute.base, sql + " order by fvalue", new Object[] {param}, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
    }
}
