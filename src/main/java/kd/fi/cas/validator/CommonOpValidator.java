/*
 * Runs shared per-bill checks before an operation, then hands each bill to the configured
 * IOpService for its own validation. For each bill it first rejects a locked bill. It uses either
 * the lock results passed in through requestMap or, when bizLock is set, a lookup in the data lock
 * table. For save and submit of pay, receive and agent pay bills, it then requires the org to have
 * finished cashier initialization. Any KDException thrown by these steps or by the service becomes
 * an error message on that bill, so the remaining bills are still checked.
 */
package kd.fi.cas.validator;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

public class CommonOpValidator extends AbstractValidator {

    /**
     * 需操作的单据业务服务
     */
    protected IOpService iservice;

    /**
     * 需加锁的单据标识
     */
    protected String entityKey;

    /**
     * 需加锁的操作标识
     */
    protected String operationName;

    /**
     * 单据操作锁定请求Map，若存在request，需求每一单都需要被锁定才产生下一步业务动作
     * key：为单据ID
     * value：标识锁定是否成功
     */
    protected Map<String, Boolean> requestMap;


    /**
     * 单据操作锁定bizLock
     */
    protected boolean bizLock;


    public CommonOpValidator() {

    }

    public CommonOpValidator(IOpService iservice) {
        this.iservice = iservice;
    }

    public CommonOpValidator(IOpService iservice, String entityKey, String operationName) {
        this.iservice = iservice;
        this.entityKey = entityKey;
        this.operationName = operationName;
    }

    @Deprecated
    public CommonOpValidator(IOpService iservice, String entityKey, String operationName, Map<String, Boolean> requestMap) {
        this.iservice = iservice;
        this.entityKey = entityKey;
        this.operationName = operationName;
        this.requestMap = requestMap;
    }

    /**
     * Selects the lock-table check; requestMap stays null, so bizLock is honored in validate.
     */
    public CommonOpValidator(IOpService iservice, String entityKey, String operationName, boolean bizLock) {
        this.iservice = iservice;
        this.entityKey = entityKey;
        this.operationName = operationName;
        this.bizLock = bizLock;
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Registers the operation name given to the constructor with the framework configuration.
        this.setOperationName(operationName);
    }

    @Override
    public void validate() {
        // Bills without an org are left out of the batch status query; the init check below also
        // skips them.
        Set<Long> orgIdList = Arrays.stream(dataEntities).filter(c -> c.getDataEntity().getDynamicObject("org") != null).map(c -> c.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        // Orgs whose pk value is absent from this list are treated below as not yet initialized.
        List<Object> isInitOrgList = SystemStatusCtrolHelper.getBatchSystemStatusControl(orgIdList);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            try {
                String pk = info.getPkValue().toString();
                // requestMap takes precedence: when it is present, bizLock is ignored and each
                // bill's pk must map to true.
                if (requestMap != null) {
                    boolean isLocked = requestMap.get(pk).booleanValue();
                    if (!isLocked) {
                        throw new KDBizException(ResManager.loadKDString("单据已被其他操作锁定。", "CommonOpValidator_0", "fi-cas-opplugin", new Object[0]));
                    }
                } else {
                    if (bizLock) {
                        // Any row in the lock table for this entity, operation key and bill id
                        // means another operation holds the bill.
                        if (hasLock(pk)) {
                            throw new KDBizException(ResManager.loadKDString("单据已被其他操作锁定。", "CommonOpValidator_0", "fi-cas-opplugin", new Object[0]));
                        }
                    }
                }

                //付款单、收款单、代发单保存提交时，校验组织是否已完成出纳初始化
                String entityName = info.getDynamicObjectType().getName();
                // Other entity types skip the initialization check entirely.
                if (entityName.equals("cas_paybill") || entityName.equals("cas_recbill") || entityName.equals("cas_agentpaybill")) {
                    String operateKey = super.getOperateKey();
                    if ((operateKey.equals("save") || operateKey.equals("submit")) && info.getDynamicObject("org") != null && !isInitOrgList.contains(info.getDynamicObject("org").getPkValue())) {
                        throw new KDBizException(ResManager.loadKDString("请前往出纳初始化设置，然后进行当前操作。", "CommonOpValidator_1", "fi-cas-opplugin", new Object[0]));
                    }
                }

                // Reached only when the lock and initialization checks did not throw.
                this.iservice.validate(info);
            } catch (KDBizException e) {
                this.exceptionProcess(dataEntity, e, ErrorLevel.Error);
            } catch (KDException e) {
                this.exceptionProcess(dataEntity, e, ErrorLevel.Error);
            }

        }

    }

    protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error) {
        this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
        // Besides the bill message, the whole validation result is marked failed.
        this.getValidateResult().setSuccess(false);
    }


    private boolean hasLock(String pk) {
        String querySQL = "select FID from T_BD_DataLock where FEntityKey = ? and FOperationKey = ? and FObjectID = ? ";
        // The operation key comes from the current operation, not from operationName; type 12 is
        // java.sql.Types.VARCHAR.
        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FEntityKey", 12, this.entityKey), new SqlParameter(":FOperationKey", 12, this.getOperateKey()), new SqlParameter(":FObjectID", 12, pk)};
        return DB.query(DBRouteConst.cas, querySQL, params, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                boolean found = false;
                // This is only an existence check: the first row decides, and further rows are not
                // read.
                if (rs.next()) {
                    found = true;
                }

                return found;
            }
        });
    }


}
