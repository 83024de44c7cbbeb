/*
 * Blocks deletion of receipt bills by adding an error message for each rule a bill breaks, so one
 * bill can collect several messages. validate first runs batch queries over the source bill ids of
 * all entities: getClaimcenterbills finds claim center bills that carry a change or appeal entry,
 * and getRecBillCheckedMap finds which red-reversal source bills already appear in reconciliation
 * results. The loop then checks, for each bill, voucher generation, reconciliation, match flag,
 * claim origin, bill status and treasury business sources. The option variables byclaim, byfca and
 * tmc_tm relax some of these rules.
 */
package kd.fi.cas.validator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 收款单删除校验器
 *
 */
public class RecBillDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Queried once for the whole batch, so the loop only tests set membership instead of
        // querying per bill.
        final Set<Long> claimBills = this.getClaimcenterbills();
        this.getPaybills();
        final Map<String, String> param = this.getOption().getVariables();

        // Keys are source bill ids of bills with an empty hotaccount whose source is a reconciled
        // red-reversal bill. Every stored value is TRUE, so the key lookup alone decides the
        // reconciliation rule below.
        HashMap<Long, Boolean> recBillCheckedMap = this.getRecBillCheckedMap();

        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            final DynamicObject info = dataEntity.getDataEntity();

            final String hotAccount = info.getString("hotaccount");
            // A red-reversal bill that already has a voucher is refused; the other rules still run
            // and may add more messages.
            if(HotAccountEnum.HOTBILL.getValue().equals(hotAccount) && info.getBoolean("isvoucher")){
                addErrorMessage(dataEntity,ResManager.loadKDString("收款单已生成凭证，请先删除凭证。",
                        "RecBillDeleteImpl_1", "fi-cas-business", new Object[0]));
            }

            // Applies only to bills with no hotaccount value whose source bill
            // getRecBillCheckedMap found in the reconciliation results.
            if(EmptyUtil.isEmpty(hotAccount) && recBillCheckedMap.containsKey(info.getLong("sourcebillid"))
                    && recBillCheckedMap.get(info.getLong("sourcebillid"))){
                addErrorMessage(dataEntity,ResManager.loadKDString("负数红字收款单已对账，不允许删除，请确认。",
                        "RecBillDeleteImpl_4", "fi-cas-business", new Object[0]));
            }

            final String sourceBillType = info.getString("sourcebilltype");
            // Any value other than the exact string "true", including a missing byclaim variable,
            // leaves flag false and keeps the match-flag and status rules active.
            final boolean flag = "true".equals(param.get("byclaim"));
            
            // A null matchflag equals neither NONE nor NONEED, so it is treated as matched and
            // rejected unless byclaim is set.
            String matchFlag = info.getString("matchflag");

            //已匹配过的收款单不允许删除
            if(!AutoMatchFlagEnum.NONE.getValue().equals(matchFlag) 
            		&& !AutoMatchFlagEnum.NONEED.getValue().equals(matchFlag) 
            		&& !flag) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已匹配过的收款单不允许删除",
                        "RecBillDeleteImpl_12", "fi-cas-business", new Object[0]));
            }
            
            // 是否通知单推送的收款信息
            if ("cas_claimcenterbill".equals(sourceBillType)) {
                final Long sourceBillId = info.getLong("sourcebillid");
                // claimBills holds only claim center bills with a change or appeal entry, so bills
                // pushed by an ordinary claim pass this rule.
                if (claimBills.contains(sourceBillId)) {
                    this.addErrorMessage(dataEntity, 
                    		ResManager.loadKDString("变更和申诉后生成的收款单，不可删除。", "RecBillDeleteImpl_2",
                    		"fi-cas-business", new Object[0]));
                }
            }

            //是否保存的单据
            if (!(param.get("byfca") != null && "true".equals(param.get("byfca")) && ("fca_transdownbill".equals(sourceBillType) || "fca_transupbill".equals(sourceBillType))) && !flag) {
                // Reached unless byclaim is true, or byfca is "true" and the bill comes from an
                // fca transfer-down or transfer-up bill; in that case only saved bills may be
                // deleted.
                final String billStatus = info.getString("billstatus");
                if (!BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                    this.addErrorMessage(dataEntity, new ReceivErrorCode().STATUS_CANNOT_DELETE().getMessage());
                }
            }
            //业务处理生成的收款单不允许直接删除
            Object tmcValidator = param.get("tmc_tm");
            // Only the presence of the tmc_tm variable matters, not its value; without it, bills
            // sourced from any of the six listed treasury bill types are refused.
            if(tmcValidator == null && ("tm_businessbill".equals(sourceBillType)
                    || "tm_structdeposit".equals(sourceBillType)
                    || "tm_rateswap".equals(sourceBillType)
                    || "tm_bond_fix".equals(sourceBillType)
                    || "tm_bond_float".equals(sourceBillType)
                    || "tm_forex_options".equals(sourceBillType))){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("业务处理生成的收款单不能直接删除。",
                        "RecBillDeleteImpl_3", "fi-cas-business", new Object[0]));
            }
        }
    }

    /**
     * Collects the source bill ids of every entity and returns those that are claim center bills
     * with at least one change or appeal entry. A bill with several such entries comes back more
     * than once from the entry-level query, and the set removes the duplicates.
     */
    private Set<Long> getClaimcenterbills() {
        final Set<Long> srcBillIds = Arrays.stream(this.dataEntities)
                .map(o -> o.getDataEntity().getLong("sourcebillid")).collect(Collectors.toSet());

        final DynamicObjectCollection bills = QueryServiceHelper.query("cas_claimcenterbill", "id",
                new QFilter[] { new QFilter("id", "in", srcBillIds),
                        new QFilter("entryentity.e_claimtype", "in", new Object[] {ClaimTypeEnum.CHANGE.getValue(), ClaimTypeEnum.APPEAL.getValue()}) });

        return bills.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    private Map<Long, String> getPaybills() {
        final Set<Long> srcBillIds = Arrays.stream(this.dataEntities)
                .map(o -> o.getDataEntity().getLong("sourcebillid")).collect(Collectors.toSet());

        final DynamicObjectCollection bills = QueryServiceHelper.query("cas_paybill",
                "id,inneraccount,paymenttype.biztype as biztype",
                new QFilter[] { new QFilter("id", "in", srcBillIds) });

        return bills.stream().collect(Collectors.toMap(o -> o.getLong("id"),
                o -> StringUtils.join(new Serializable[] { o.getLong("inneraccount"), "!", o.getLong("biztype") })));
    }
    
    /**
	 * 获取负数红字收款单的对账关系
	 * @return key：sourcebillid value：是否对账
	 */
	private HashMap<Long, Boolean> getRecBillCheckedMap() {
		// 获取红字收款单原始单据id列表
		List<Long> collectRecBillId = Stream.of(this.dataEntities)
				.filter(recBill -> StringUtils
						.isEmpty(recBill.getDataEntity().getString("hotaccount")))
				.map(recBill -> recBill.getDataEntity().getLong("sourcebillid"))
				.collect(Collectors.toList());

		// 获取页面选中红字收款单的原始单据信息
		DynamicObjectCollection hotRecBills = QueryServiceHelper.query(
				"cas_recbill", "id,billno",
				new QFilter[] {
						new QFilter("id", "in", collectRecBillId),
						// 红冲对账
						new QFilter("hotaccount", "=", HotAccountEnum.HOTBILL.getValue()) });
		// No red-reversal source bills among the selection means nothing to flag, and the empty
		// map keeps the caller's key lookups working.
		if(CasHelper.isEmpty(hotRecBills)){
			return new HashMap<>(2);
		}

		// 获取有关联的原始单据编号信息
		Set<String> recBillNumbers = hotRecBills.stream().map(
				dynamicObject -> dynamicObject.getString("billno"))
				.collect(Collectors.toSet());
		// Reconciliation results are matched by bill number, not id, through the source bill
		// number on their entries.
		DynamicObjectCollection journalCheckeds = QueryServiceHelper.query(
				"cas_checkedresult",
				"entry.sourcebillnumber recbillno",new QFilter("entry.sourcebillnumber",
						"in", recBillNumbers).toArray());
		if(CasHelper.isEmpty(journalCheckeds)){
			return new HashMap<>(2);
		}

		// 将原始单据编号对应的单据信息存入map
		Map<String, DynamicObject> journalCheckedMap = journalCheckeds.stream().collect(
				Collectors.toMap(dynamicObject -> dynamicObject.getString("recbillno"),
						Function.identity(), (r1, r2) -> r1));

		// 初始化负数红字单据和对账关系map
		HashMap<Long, Boolean> recBillCheckedMap = new HashMap<>(journalCheckeds.size());

		// 根据收款单编号判断
		for(DynamicObject hotRecBill : hotRecBills){
			long recBillId = hotRecBill.getLong("id");
			String recBillno = hotRecBill.getString("billno");
			// Example: a selected bill with source id 1001 whose source is a red-reversal bill
			// numbered R01. If any reconciliation entry has source bill number R01, the map gets
			// 1001 -> TRUE and validate rejects the deletion. Several entries can share a number;
			// the merge function keeps the first row.
			if(journalCheckedMap.containsKey(recBillno)){
				recBillCheckedMap.put(recBillId, Boolean.TRUE);
			}
		}
		
		// Bills without a matching result are left out rather than stored as FALSE.
		return recBillCheckedMap;
	}

}
