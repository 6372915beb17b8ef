/*
 * Flags each change bill row whose archive ID is zero or names no existing credit archive, citing
 * the row's 1-based number. It first gathers all row archive IDs from every bill and loads those
 * archives in one cache lookup. It then walks each bill's rows again and adds an error to the bill
 * for each row whose archive was not found.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @see 功能说明：
 *
 * 			审核校验：
 * 			分录中变更后的信用档案id是否存在
 */
public class ArchiveChangeAuditValidator extends AbstractValidator{

	@Override
	public void validate() {

		ExtendedDataEntity[] datas = getDataEntities();
		Set<Long> changeBillArchiveIDSet = new HashSet<>(16);
		// 循环一遍，取所有档案id集合
		for(ExtendedDataEntity data:datas){
			DynamicObject archiveChange = data.getDataEntity();
			// 分录信息
			DynamicObjectCollection entrys = archiveChange.getDynamicObjectCollection("schemeentry");
			if(entrys != null && entrys.size()>0){
				for(DynamicObject entry:entrys){
					// 变更后信用档案id
					changeBillArchiveIDSet.add(entry.getLong("archiveid"));
				}
			}
		}
		// 获取信用档案是否存在
		Map<Object,DynamicObject> existArchives = BusinessDataServiceHelper.loadFromCache(changeBillArchiveIDSet.toArray(),"ccm_archive");
		for(ExtendedDataEntity data:datas){
			DynamicObject archiveChange = data.getDataEntity();
			// 分录信息
			DynamicObjectCollection rows = archiveChange.getDynamicObjectCollection("schemeentry");
			if(rows != null){
				// i+1 turns the zero-based index into the row number shown to the user.
				for(int i=0; i < rows.size(); ++i){
					DynamicObject row = rows.get(i);
					if(row != null){
						long archiveIDInRow = row.getLong("archiveid");
						// An ID of zero is always an error; a nonzero ID is checked against the
						// loaded map only when the lookup returned a map.
						if(archiveIDInRow == 0 || (existArchives != null && !existArchives.containsKey(archiveIDInRow))){
							this.addMessage(
									data,
									String.format(
											ResManager.loadKDString(
													"信用档案设置第%1$s行的档案不存在，请修改。",
													"ArchiveChangeAuditValidator_0",
													"scmc-ccm-opplugin", new Object[0]),
											i+1
									),
									ErrorLevel.Error
							);
						}
					}
				}
			}
		}
	}
}
