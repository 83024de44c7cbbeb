/*
 * Blocks payment bills whose payee is a supplier with payhold set. Bills whose payee type is
 * supplier and whose payee is nonzero are grouped by payee id. One query then returns which of
 * those suppliers have payhold "1", and every bill grouped under a returned id gets the
 * frozen-supplier error.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.AsstActTypeEnum;

/**
 * 功能描述: 付款停付控制
 *
 */
public  class PaymentBillIsFreezeValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("payeetype");
		preparePropertys.add("payee");
		return preparePropertys ;
	}

	@Override
	public void validate() {
		// 该单据下全部供应商,停付校验只卡控供应商
		Map<Long, List<ExtendedDataEntity>> collect = Arrays.stream(this.dataEntities).filter(dataEntity -> {
			DynamicObject info = dataEntity.getDataEntity();
			return AsstActTypeEnum.SUPPLIER.getValue().equals(info.getString("payeetype"))&& info.getLong("payee")!=0L;
		}).collect(Collectors.groupingBy(k -> k.getDataEntity().getLong("payee")));
		// If no bill has a supplier payee, the query is skipped.
		if(collect.size()<1) return;

		// 取得该供应商全部停付的供应商ID
		QFilter tQFilter = new QFilter("id","in",collect.keySet());
		tQFilter.and("payhold","=","1");
		DataSet ds = QueryServiceHelper.queryDataSet("PaymentBillIsFreezeValidator_bd_supplier","bd_supplier","id",tQFilter.toArray(),null);
		while (ds.hasNext()){
			PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
			Row row = ds.next();
			//  给全部停付供应商的付款单赋错误信息
			collect.get(row.getLong("id")).forEach(entry -> {
				addErrorMessage(entry, paymentErrorCode.CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
			});
		}
		// The DataSet is closed explicitly once every row has been read.
		ds.close();
	}
}
