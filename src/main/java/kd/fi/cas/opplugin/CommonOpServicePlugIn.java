/*
 * Base class for operation plugins that hands each bill's work to an IOpService returned by the
 * subclass. The platform drives it in stages. onPreparePropertys adds the service's selector
 * fields to the load list. onAddValidators fills the shared param map, calls service.prepare and
 * installs a validator. beginOperationTransaction calls service.process once per bill.
 * afterExecuteOperationTransaction takes any pks recorded in failedPks out of the success list.
 * The param map and failedPks are instance state shared by these stages.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.validator.BillAutoAuditValidator;
import kd.fi.cas.validator.CommonOpValidator;

/**
 * 操作服务插件的统一业务处理基类
 *
 */
public abstract class CommonOpServicePlugIn extends AbstractOperationServicePlugIn {

	/**
	 * Supplied by registerService in the constructor; every later stage calls it without a null
	 * check.
	 */
	protected IOpService service;
	/**
	 * Label used in error titles; a subclass may set it, otherwise onAddValidators copies it from
	 * the first validator.
	 */
	protected String operationCNName;
	protected AbstractValidator validator;
	/**
	 * Shared key/value map that is filled in onAddValidators and beginOperationTransaction and
	 * passed to service.prepare.
	 */
	protected ParamMap param = new ParamMap();

	/**
	 * Pks of bills that handleException rejected; they are removed from the success list after the
	 * transaction.
	 */
	protected List<Object> failedPks = new ArrayList<Object>();
	protected String operateKey;

	protected void initialize(){}

	protected abstract IOpService registerService();

	protected AbstractValidator registerValidator(){
		return null;
	}

	/**
	 * The three hooks run in this order while the base constructor runs, before any field
	 * initializers of the subclass, so overrides must not depend on them.
	 */
	public CommonOpServicePlugIn(){
		service = registerService();
		validator = registerValidator();
		initialize();
	}

	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		final OperateOption option = this.getOption();
		for (DynamicObject info : e.getDataEntities()) {
			// The option does not change inside the loop, so the same four pay-schedule variables
			// are copied before each process call, and only when isPayScheBack is the string
			// "true".
			if (null !=option && option.containsVariable("isPayScheBack") && "true".equals(option.getVariableValue("isPayScheBack"))){
				param.put("isPayScheBack",option.getVariableValue("isPayScheBack"));
				param.put("payScheOPType",option.getVariableValue("payScheOPType"));
				param.put("payScheRelease",option.getVariableValue("payScheRelease"));
				param.put("delPayApplyBillIds",option.getVariableValue("delPayApplyBillIds"));
			}
			service.process(info);
		}
	}

	/**
	 * Marks the whole operation unsuccessful and adds a fatal error titled with operationCNName,
	 * prefixed with the bill's billno (so billno must be loaded), and records the pk so
	 * afterExecuteOperationTransaction drops it from the successes.
	 */
	protected void handleException(Exception exc, DynamicObject info) {
		operationResult.setSuccess(false);
		OperateErrorInfo error = new OperateErrorInfo();
		String billNo = info.getString("billno");
		error.setMessage(billNo + "：" + exc.getMessage());
		error.setTitle(String.format(ResManager.loadKDString("%s失败", "CommonOpServicePlugIn_0", "fi-cas-opplugin"), operationCNName));
		error.setLevel(ErrorLevel.FatalError);
		this.operationResult.addErrorInfo(error);
		failedPks.add(info.getPkValue());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// List.get(0) throws if the platform supplies no validators; the first validator supplies
		// both the key and the default name.
		operateKey=e.getValidators().get(0).getOperateKey();
		if(operationCNName == null){
			operationCNName = e.getValidators().get(0).getOperationName();
		}
		param.put("operateKey", operateKey);
		// Option variables are merged after operateKey, so a variable with that same key would
		// overwrite it.
		param.getParams().putAll(this.operateOption.getVariables());
		service.prepare(e.getDataEntities(), param);
		// When the subclass registers no validator, a CommonOpValidator built around the service
		// is used.
		if(validator == null){
			validator = new CommonOpValidator(service);
		}
		e.addValidator(validator);

		// The auto-audit validator is added only when the gl_intellexecschema option variable is
		// non-empty.
		if (!CasHelper.isEmpty((Object) getOption().getVariables().get("gl_intellexecschema"))) {
			e.addValidator(new BillAutoAuditValidator());
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		List<Object> successPkIds = operationResult.getSuccessPkIds();
		// List.remove(Object) drops only the first matching entry per failed pk.
		for (Object pk : failedPks){
			successPkIds.remove(pk);
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> lst = e.getFieldKeys();
		List<String> selectors = service.getSelector();
		// A null selector list means the service needs no extra fields.
		if(selectors != null){
			lst.addAll(selectors);
		}
	}
}
