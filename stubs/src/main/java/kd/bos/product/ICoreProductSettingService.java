// Stand-in for the host platform's kd.bos.product.ICoreProductSettingService: the fields a form must not show.
package kd.bos.product;

import java.util.List;

public interface ICoreProductSettingService {

    List<String> getFormDisVisitField(String formNum);
}
