// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.botp;

/** A condition set on a form (read from JSON): its expression, e.g. "paymentchannel = 'bei' and iscrosspay = true". */
public class CRCondition {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
