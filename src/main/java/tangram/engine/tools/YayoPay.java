/*
 * Paying blocks on BillingClient.purchase, then shows a message chosen by its result; ucPaycheck
 * runs after either outcome.
 */
package tangram.engine.tools;

import com.norbenex.hubri.none.YayoGameMidlet;

import stubs.billing.BillingClient;

public class YayoPay {

    //充值：向计费服务下单，告诉玩家结果，并让引擎核对订单
    public static void Paying(int shopid) {
        boolean paid = BillingClient.purchase(shopid);
        YayoGameMidlet.showMsseage(paid ? "支付成功" : "支付未完成");
        systoolsex.sstl_ex.ucPaycheck();
    }
}
