// Stand-in for the Cosmic platform (kd.bos): the operation pipeline.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.service.botp.convert.ConvertEngine;

/**
 * Runs an operation of an entity by its key, through the registry: load the bills, onPreparePropertys,
 * onAddValidators, the validators (a bill with an error is dropped), beforeExecuteOperationTransaction, then in
 * a transaction beginOperationTransaction, the type's own effect, endOperationTransaction; then
 * afterExecuteOperationTransaction and onReturnOperation. An exception in the transaction undoes the store.
 */
public final class Operations {
    private static final Set<String> TYPES = new HashSet<>(Arrays.asList("save", "submit", "audit", "unsubmit", "unaudit", "delete"));
    /** What the invalid, enable and disable types set where the registry's operation gives no "sets" of its own. */
    private static final JSONObject SETS = JSON.parseObject("{'invalid':{'invalidflag':true},'enable':{'enable':'1'},'disable':{'enable':'0'}}");

    private Operations() {
    }

    public static OperationResult execute(String opKey, String entity, Object[] billsOrIds, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject op = Metadata.operation(entity, opKey);
        // another app's operation that the registry lacks runs as that app would with no plug-ins of its own
        String type = op != null ? op.getString("type") : TYPES.contains(opKey) || !entity.startsWith("cas_") ? opKey : null;
        if (type == null) {
            return fail(result, String.format("实体 %s 没有操作 %s。", entity, opKey));
        }
        option = option == null ? OperateOption.create() : option;
        MainEntityType entityType = Metadata.type(entity);
        List<DynamicObject> bills = new ArrayList<>();
        for (Object o : billsOrIds) {
            if (o instanceof DynamicObject) {
                bills.add((DynamicObject) o);
                continue;
            }
            DynamicObject bill = Store.get().load(entity, o);
            if (bill == null) {
                result.addErrorInfo(error(o, String.format("数据 %s 不存在或已被删除。", o)));
            } else {
                bills.add(bill);
            }
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<IImportPlugin> imports = new ArrayList<>();
        for (String name : Metadata.list(op, "plugins")) {
            Object created = create(name);
            if (created instanceof BatchImportPlugin) {
                bills = ((BatchImportPlugin) created).importBills(entity, bills, option, result);
                if (bills == null) {
                    return result;
                }
                continue;
            }
            if (!(created instanceof AbstractOperationServicePlugIn)) {
                imports.add((IImportPlugin) created);
                continue;
            }
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) created;
            p.initialize(entityType, opKey, option, result);
            plugins.add(p);
        }
        if (!imports.isEmpty()) {
            bills = Imports.before(imports, bills, option, result);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));

        // This stub fills an empty billstatus with "A" at save time, just before validation. On
        // the platform the field's default is already set when the new bill is created.
        if ("save".equals(type)) {
            // the status field has its default before validation
            bills.stream().filter(b -> b.containsProperty("billstatus") && b.getString("billstatus") == null).forEach(b -> b.set("billstatus", "A"));
        }
        List<AbstractValidator> validators = new ArrayList<>();
        validators.add(new StatusValidator(Metadata.list(op, "allowstatus")));
        for (String name : Metadata.list(op, "validators")) {
            validators.add((AbstractValidator) create(name));
        }
        for (AbstractValidator v : validators) {
            v.setEntityKey(entity);
            v.setOperateKey(opKey);
            v.setOperationName(op == null ? opKey : op.getString("name"));
        }
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(validators, bills.toArray(new DynamicObject[0]));
        plugins.forEach(p -> p.onAddValidators(addArgs));
        try {
            bills = validate(validators, bills, entity, opKey, op, option, result);
        } catch (RuntimeException ex) {
            return fail(result, message(ex));
        }
        if (bills.isEmpty()) {
            result.setSuccess(false);
            ReturnOperationArgs none = new ReturnOperationArgs(opKey, new DynamicObject[0]);
            none.setOperationResult(result);
            plugins.forEach(p -> p.onReturnOperation(none));
            return result;
        }
        final DynamicObject[] dataEntities = bills.toArray(new DynamicObject[0]);
        try {
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, dataEntities);
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        } catch (RuntimeException ex) {
            return fail(result, message(ex));
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, dataEntities);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                if ("pushandsave".equals(type)) {
                    pushAndSave(entity, op.getString("target"), dataEntities);
                }
                effect(type, op, entity, dataEntities);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, dataEntities);
                plugins.forEach(p -> p.endOperationTransaction(end));
            } catch (RuntimeException ex) {
                tx.markRollback();
                RollbackOperationArgs rb = new RollbackOperationArgs(opKey, dataEntities);
                plugins.forEach(p -> p.rollbackOperation(rb));
                return fail(result, message(ex));
            }
        }
        for (DynamicObject b : dataEntities) {
            if (!result.getSuccessPkIds().contains(b.getPkValue())) {
                result.getSuccessPkIds().add(b.getPkValue());
            }
            if (b.containsProperty("billno")) {
                result.getBillNos().put(b.getPkValue(), b.getString("billno"));
            }
        }
        if (!imports.isEmpty()) {
            Imports.after(imports, dataEntities, result);
        }
        try {
            AfterOperationArgs after = new AfterOperationArgs(opKey, dataEntities);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
            ReturnOperationArgs ret = new ReturnOperationArgs(opKey, dataEntities);
            ret.setOperationResult(result);
            plugins.forEach(p -> p.onReturnOperation(ret));
        } catch (RuntimeException ex) {
            return fail(result, message(ex));
        }
        result.setBillCount(dataEntities.length);
        if (result.getAllErrorOrValidateInfo().stream().anyMatch(Operations::isError)) {
            result.setSuccess(false);
        }
        return result;
    }

    private static boolean isError(IOperateInfo i) {
        return i.getLevel() == ErrorLevel.Error || i.getLevel() == ErrorLevel.FatalError;
    }

    private static List<DynamicObject> validate(List<AbstractValidator> validators, List<DynamicObject> bills, String entity,
                                                String opKey, JSONObject op, OperateOption option, OperationResult result) {
        for (AbstractValidator v : validators) {
            if (bills.isEmpty()) {
                break;
            }
            ExtendedDataEntity[] ext = new ExtendedDataEntity[bills.size()];
            for (int i = 0; i < ext.length; i++) {
                ext[i] = new ExtendedDataEntity(bills.get(i), i, 0);
            }
            v.setDataEntities(ext);
            v.setEntityKey(entity);
            v.setOperateKey(opKey);
            v.setOperationName(op == null ? opKey : op.getString("name"));
            v.setOption(option);
            v.setValidateResult(new ValidateResult());
            v.initializeConfiguration();
            v.validate();
            ValidateResult vr = v.getValidateResult();
            if (vr.getAllErrorInfo().isEmpty()) {
                continue;
            }
            result.getValidateResult().addValidateError(v.getClass().getName(), vr);
            boolean fatal = vr.getAllErrorInfo().stream().anyMatch(i -> i.getLevel() == ErrorLevel.FatalError);
            Set<String> failed = new HashSet<>();
            vr.getAllErrorInfo().stream().filter(Operations::isError).forEach(i -> failed.add(String.valueOf(i.getPkValue())));
            List<DynamicObject> kept = new ArrayList<>();
            for (DynamicObject b : bills) {
                if (!fatal && !failed.contains(String.valueOf(b.getPkValue()))) {
                    kept.add(b);
                }
            }
            bills = kept;
        }
        return bills;
    }

    /** Pushes the bills to the target entity (same-named fields, links kept) and saves the targets. */
    private static void pushAndSave(String entity, String target, DynamicObject[] bills) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(entity);
        args.setTargetEntityNumber(target);
        for (DynamicObject b : bills) {
            args.getSelectedRows().add(new ListSelectedRow(b.getPkValue()));
        }
        for (DynamicObject t : new ConvertEngine().push(args).getTargets()) {
            Store.get().save(t);
        }
    }

    /** The operation type's own effect on the store. */
    private static void effect(String type, JSONObject op, String entity, DynamicObject[] bills) {
        for (DynamicObject b : bills) {
            switch (type) {
                case "save":
                    Store.get().save(b);
                    break;
                case "submit":
                    b.set("billstatus", "B");
                    Store.get().save(b);
                    break;
                case "audit":
                    b.set("billstatus", "C");
                    b.set("auditor", Store.get().resolve(new Ref("bos_user", RequestContext.get().getCurrUserId())));
                    b.set("auditdate", new Date());
                    Store.get().save(b);
                    break;
                case "unsubmit":
                    b.set("billstatus", "A");
                    Store.get().save(b);
                    break;
                case "unaudit":
                    b.set("billstatus", "B");
                    b.set("auditor", null);
                    b.set("auditdate", null);
                    Store.get().save(b);
                    break;
                case "delete":
                    Store.get().delete(entity, b.getPkValue());
                    break;
                case "invalid":
                case "enable":
                case "disable":
                    JSONObject sets = op == null || op.getJSONObject("sets") == null ? SETS.getJSONObject(type) : op.getJSONObject("sets");
                    sets.forEach(b::set);
                    Store.get().save(b);
                    break;
                default:
                    break;
            }
        }
    }

    static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private static String message(Throwable ex) {
        return ex.getMessage() == null ? ex.toString() : ex.getMessage();
    }

    private static OperateErrorInfo error(Object pk, String msg) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setPkValue(pk);
        info.setMessage(msg);
        info.setLevel(ErrorLevel.Error);
        return info;
    }

    private static OperationResult fail(OperationResult result, String msg) {
        result.setSuccess(false);
        result.setMessage(msg);
        result.getSuccessPkIds().clear();
        return result;
    }
}
