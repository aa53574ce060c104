package com.soltalia.food.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

private val Orange=Color(0xFFFF572D); private val Paper=Color(0xFFFFFCF6)

@Composable private fun AppHeader(title:String, vm:BuyerViewModel, back:(()->Unit)?=null){
    Surface(color=Paper,tonalElevation=1.dp){
        Row(Modifier.fillMaxWidth().padding(horizontal=16.dp,vertical=10.dp),verticalAlignment=Alignment.CenterVertically){
            // Without a back action, the orange "K" badge takes the same 44dp slot, so the title
            // does not shift.
            if(back!=null){IconButton(onClick=back,Modifier.size(44.dp)){Text("←",fontSize=26.sp,fontWeight=FontWeight.Black)}}else{
                Box(Modifier.size(44.dp).clip(RoundedCornerShape(13.dp)).background(Orange),contentAlignment=Alignment.Center){
                    Text("K",color=Color.White,fontSize=22.sp,fontWeight=FontWeight.Black)
                }
            }
            // The weight lets the one-line title take the leftover width, keeping the language row
            // pinned right.
            Spacer(Modifier.width(12.dp)); Text(title,fontSize=22.sp,fontWeight=FontWeight.Black,modifier=Modifier.weight(1f),maxLines=1); LanguageRow(vm,true)
        }
    }
}

@Composable
fun BuyerShell(){var tab by remember{mutableStateOf(Tab.ORDERS)};var checkout by remember{mutableStateOf(false)};var successNo by remember{mutableStateOf<String?>(null)};val vm=viewModel<BuyerViewModel>()
    // Any tab tap clears merchant, checkout and success state. Otherwise the earlier `when`
    // branches would keep covering the chosen tab screen.
    Scaffold(bottomBar={Row(Modifier.background(Paper).navigationBarsPadding().padding(8.dp),Arrangement.SpaceEvenly,Alignment.CenterVertically){listOf(Icons.Filled.ListAlt to Tab.ORDERS,Icons.Filled.Store to Tab.MARKET,Icons.Filled.Settings to Tab.SETTINGS).forEach{(icon,target)->IconButton(onClick={tab=target;vm.selectedMerchant=null;checkout=false;successNo=null},Modifier.size(62.dp)){Icon(icon,"",tint=if(tab==target)Orange else Muted,modifier=Modifier.size(27.dp))}}}})
    {p->Box(Modifier.padding(p).fillMaxSize()){when{checkout&&vm.selectedMerchant!=null->ShopScreen(vm,vm.selectedMerchant!!,back={checkout=false},checkoutTab=true,onPlaced={no->successNo=no;checkout=false});successNo!=null->SuccessScreen(successNo!!,{successNo=null;vm.selectedMerchant=null;tab=Tab.ORDERS});vm.selectedMerchant!=null->ShopScreen(vm,vm.selectedMerchant!!,back={vm.selectedMerchant=null},onPlaced={no->successNo=no});tab==Tab.ORDERS->OrdersScreen();tab==Tab.MARKET->MarketplaceScreen(vm,{id->vm.selectedMerchant=id;tab=Tab.MARKET;successNo=null;checkout=false});tab==Tab.SETTINGS->SettingsScreen(vm)}}}
}
