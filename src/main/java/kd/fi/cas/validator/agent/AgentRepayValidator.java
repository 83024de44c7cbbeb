/*
 * Protects repay agent pay bills, those flagged isrepay. Each entry is traced back to its source
 * agent pay bill entry through the BOTP link tracker, and the source entries' e_issuccess flags
 * are queried. A repay bill is rejected when any linked source entry is marked successful.
 */
package kd.fi.cas.validator.agent;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;

public class AgentRepayValidator extends AbstractValidator {
	@Override
	public void validate() {
		// Bills without isrepay are filtered out here and never receive a message.
		List<ExtendedDataEntity> repayBills = Arrays.stream(this.getDataEntities()).filter(e -> e.getDataEntity().getBoolean("isrepay")).collect(Collectors.toList());
		//非重新支付单据不校验
		if (CollectionUtils.isEmpty(repayBills)) {
			return;
		}

		//获取目标单得分录关联的源单得分录信息
		Long[] billIds = repayBills.stream().map(b -> b.getDataEntity().getLong("id")).toArray(Long[]::new);
		Long[] entryIds = repayBills.stream().flatMap(b -> b.getDataEntity().getDynamicObjectCollection("entry").stream())
				.map(e -> e.getLong("id")).toArray(Long[]::new);
		OperateOption option = OperateOption.create();
		option.setVariableValue("botp_track_only_dirt_link", "true");
		// Source and target are both cas_agentpaybill entries. Each BFRow pairs a target bill and
		// entry id (getId) with a source one (getSId).
		List<BFRow> bfRows = BFTrackerServiceHelper.loadSourceRowIds("cas_agentpaybill", "entry",
				billIds, entryIds, option);
		if (CollectionUtils.isEmpty(bfRows)) {
			return;
		}

		//查询源单的信息
		Set<Long> sourceBillIds = bfRows.stream().map(bf -> bf.getSId().getBillId()).collect(Collectors.toSet());
		Set<Long> sourceEntryIds = bfRows.stream().map(bf -> bf.getSId().getEntryId()).collect(Collectors.toSet());
		// Filtering on both the bill ids and the entry ids narrows the result to the linked source
		// entries. The query returns one row per entry, carrying its bill id.
		QFilter filter = new QFilter("id", "in", sourceBillIds).and("entry.id", "in", sourceEntryIds);
		DynamicObjectCollection sourceEntryList = QueryServiceHelper.query("cas_agentpaybill",
				"id,entry.id,entry.e_issuccess", filter.toArray());

		//校验所有明细都是支付失败才能重新支付
		for (DynamicObject sourceEntry : sourceEntryList) {
			// Source entries with e_issuccess false pass, because only successful entries raise an
			// error.
			if (sourceEntry.getBoolean("entry.e_issuccess")) {
				long sourceBillId = sourceEntry.getLong("id");
				// The source bill is mapped back to a target bill by bill id alone, taking the
				// first link row whose source bill id matches.
				Optional<Long> targetBillIdOp = bfRows.stream().filter(bf -> Objects.equals(bf.getSId().getBillId(), sourceBillId))
						.map(b -> b.getId().getBillId()).findFirst();
				if (targetBillIdOp.isPresent()) {
					Optional<ExtendedDataEntity> targetExtendOp = repayBills.stream()
							.filter(e -> Objects.equals(targetBillIdOp.get(), e.getDataEntity().getLong("id"))).findFirst();
					if (targetExtendOp.isPresent()) {
						ExtendedDataEntity targetExtend = targetExtendOp.get();
						String msg = ResManager.loadKDString("失败重付生成的代发单，每一行代发明细对应的源代发明细均是交易失败的才允许提交，否则存在重复支付风险。",
								"CAS-W-846814", "fi-cas-opplugin", new Object[0]);
						// The message is added once for each successful source entry found, so a
						// bill linked to two successful entries gets it twice.
						addErrorMessage(targetExtend, msg);
					}
				}
			}
		}
	}
}
